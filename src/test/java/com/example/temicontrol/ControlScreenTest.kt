package com.example.temicontrol

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.robotemi.sdk.Robot
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Launches MainActivity with the stand-in robot and drives ControlScreen by its texts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class ControlScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var robot: Robot
    private var scenario: ActivityScenario<MainActivity>? = null

    private val robotButtons = listOf(
        "TTS — Starting...", "Set A (save position)", "Set B (go to saved position)", "Turn left 45°",
        "Turn right 45°", "Start service", "List destinations", "Go to selected destination", "Stop movement"
    )

    @Before
    fun freshRobot() {
        Robot.reset()
        robot = Robot.getInstance()
    }

    @After
    fun closeScreen() {
        scenario?.close()
    }

    private fun start(ready: Boolean = true) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        robot.isReady = ready
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun launchShowsRobotStateAndEnablesButtonsOnceReady() {
        start(ready = false)
        shows("TemiControl")
        shows("Launcher present: no")
        shows("Robot ready: no")
        shows("Saved locations: 0")
        robotButtons.forEach { compose.onNodeWithText(it).assertIsNotEnabled() }

        robot.isReady = true
        robot.saveLocation("Kitchen")
        robot.saveLocation("Door")
        shows("Robot ready: yes")
        shows("Saved locations: 2")
        listOf("TTS — Starting...", "Turn left 45°", "Turn right 45°", "List destinations", "Stop movement")
            .forEach { compose.onNodeWithText(it).assertIsEnabled() }
    }
}
