/*
 * Launches MainActivity and drives ControlScreen through its visible texts, checking both what the
 * screen shows and which commands reach the robot's `commands` log. Each test begins with a
 * freshly reset robot singleton, and the activity is launched before the robot's ready state is
 * set. The robot's device-side calls (isReady, saveLocation, deleteLocation) stand in for reports
 * from the device, and the screen's labels and enabled states then follow them. Clicks go through
 * the compose rule, and assertions compare the exact command strings.
 */
package com.example.temicontrol

import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.robotemi.sdk.Robot
import com.robotemi.sdk.navigation.model.Position
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launches MainActivity with the stand-in robot and drives ControlScreen by its texts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class ControlScreenTest {
    /**
     * An empty rule launches nothing itself; it finds whatever the ActivityScenario composes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reassigned before every test, because reset replaces the singleton.
     */
    private lateinit var robot: Robot
    /**
     * Null until start runs, so closeScreen only closes a screen that was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Every button that must be disabled while the robot is not ready, matched by its exact text.
     */
    private val robotButtons = listOf(
        "TTS — Starting...", "Set A (save position)", "Set B (go to saved position)", "Turn left 45°",
        "Turn right 45°", "Start service", "List destinations", "Go to selected destination", "Stop movement"
    )

    @Before
    fun freshRobot() {
        // Clears the listeners, commands, locations and pose left by earlier tests.
        Robot.reset()
        robot = Robot.getInstance()
    }

    @After
    fun closeScreen() {
        scenario?.close()
    }

    private fun start(ready: Boolean = true) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Set after launch, so the value reaches the screen through the ready listeners.
        robot.isReady = ready
        compose.waitForIdle()
    }

    /**
     * onNodeWithText needs exactly one match, so a duplicated label fails the test.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun launchShowsRobotStateAndEnablesButtonsOnceReady() {
        start(ready = false)
        shows("TemiControl")
        shows("Launcher present: no")
        shows("Robot ready: no")
        shows("Saved locations: 0")
        // With no ready report, every robot button stays disabled.
        robotButtons.forEach { compose.onNodeWithText(it).assertIsNotEnabled() }

        robot.isReady = true
        robot.saveLocation("Kitchen")
        robot.saveLocation("Door")
        shows("Robot ready: yes")
        shows("Saved locations: 2")
        // Only these five are checked as enabled; the others also need a pose, a saved position or
        // a location to be selected.
        listOf("TTS — Starting...", "Turn left 45°", "Turn right 45°", "List destinations", "Stop movement")
            .forEach { compose.onNodeWithText(it).assertIsEnabled() }
    }

    @Test
    fun ttsSpeaksStarting() {
        start()
        click("TTS — Starting...")
        assertEquals(listOf("speak Starting..."), robot.commands)
    }

    @Test
    fun setASavesThePoseAndSetBGoesBackToIt() {
        start()
        // Even with the robot ready, Set A starts disabled until a pose arrives.
        compose.onNodeWithText("Set A (save position)").assertIsNotEnabled()
        click("Turn right 45°")
        // turnBy adds to the yaw: 0 + 45 gives 45.
        shows("Current: x=0.00  y=0.00  yaw=45.00")
        click("Set A (save position)")
        shows("Saved:   x=0.00  y=0.00  yaw=45.00")
        click("Turn right 45°")
        shows("Current: x=0.00  y=0.00  yaw=90.00")
        click("Set B (go to saved position)")
        // Set B sends the saved yaw of 45, not the current 90; the comparison uses Position's
        // data-class string.
        assertEquals("goToPosition ${Position(0f, 0f, 45f)}", robot.commands.last())
        shows("Current: x=0.00  y=0.00  yaw=45.00")
    }

    @Test
    fun turnsSendTurnByAndTheYawFollows() {
        start()
        click("Turn left 45°")
        shows("Current: x=0.00  y=0.00  yaw=-45.00")
        click("Turn right 45°")
        shows("Current: x=0.00  y=0.00  yaw=0.00")
        // Left is sent as -45 and right as +45, both at speed 0.6.
        assertEquals(listOf("turnBy -45 0.6", "turnBy 45 0.6"), robot.commands)
    }

    @Test
    fun goesToTheDestinationPickedFromTheRobotsList() {
        start()
        robot.saveLocation("Kitchen")
        // Moving before saving Door stores it at (1, 2, 90), while Kitchen stays at the origin;
        // clear then drops these setup commands.
        robot.goToPosition(Position(1f, 2f, 90f))
        robot.saveLocation("Door")
        robot.commands.clear()
        click("List destinations")
        // The first location reported becomes the selection shown in the Destinations field.
        compose.onNodeWithText("Destinations").assertTextContains("Kitchen")
        click("Kitchen")
        click("Door")
        click("Go to selected destination")
        // goTo moves the robot to Door's saved pose, which the Current line then shows.
        assertEquals(listOf("goTo Door"), robot.commands)
        shows("Current: x=1.00  y=2.00  yaw=90.00")

        robot.deleteLocation("Door")
        // Deleting the selected Door moves the selection to Kitchen, the only location left.
        compose.onNodeWithText("Destinations").assertTextContains("Kitchen")
        robot.deleteLocation("Kitchen")
        // With no locations left the button is disabled, and the click adds no command.
        compose.onNodeWithText("Go to selected destination").assertIsNotEnabled().performClick()
        assertEquals(listOf("goTo Door"), robot.commands)
    }

    @Test
    fun stopMovementIsSent() {
        start()
        click("Stop movement")
        assertEquals(listOf("stopMovement"), robot.commands)
    }

    @Test
    fun buttonsDisableAndSendNothingWhenTheRobotIsNoLongerReady() {
        start()
        click("Turn right 45°")
        robot.saveLocation("Kitchen")
        click("Set A (save position)")
        robot.commands.clear()
        robot.isReady = false
        shows("Robot ready: no")
        // A saved pose and location are present, yet every button is disabled and records nothing.
        robotButtons.forEach { compose.onNodeWithText(it).assertIsNotEnabled().performClick() }
        assertEquals(emptyList<String>(), robot.commands)
    }

    @Test
    fun launcherPresentWhenATemiLauncherIsInstalled() {
        val packageManager = ApplicationProvider.getApplicationContext<android.app.Application>().packageManager
        // The package is installed before launch, and the screen then reports a launcher.
        shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = "com.roboteam.teamy.china" })
        start()
        shows("Launcher present: yes")
    }
}
