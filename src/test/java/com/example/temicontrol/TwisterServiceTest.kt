/*
 * Runs TwisterService through Robolectric's service controller and lets simulated time pass by
 * idling the main looper. Starting the service sets TwisterStateHolder.isRunning and begins a loop
 * of turns; each next turn is delayed in proportion to the last one's size. A stop, from the
 * screen or from the notification's action, sends stopMovement, clears isRunning and stops the
 * service, after which no more turns appear. No turn is made until the robot reports ready.
 */
package com.example.temicontrol

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.robotemi.sdk.Robot
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs TwisterService as Android would, with the stand-in robot; advancing the main looper lets time pass. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class TwisterServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The Robolectric application, used to build intents and read the services it started.
     */
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var robot: Robot

    @Before
    fun freshRobot() {
        Robot.reset()
        robot = Robot.getInstance()
    }

    private fun turns() = robot.commands.filter { it.startsWith("turnBy ") }

    /**
     * Creates the service and delivers one start with startId 1; the returned controller gives
     * access to the live service.
     */
    private fun startService(intent: Intent = Intent(application, TwisterService::class.java)) =
        Robolectric.buildService(TwisterService::class.java, intent).create().startCommand(0, 1)

    /**
     * Runs the main-looper tasks that fall due within the given time, moving the clock forward.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun screenStartsTheTurningLoopAndStopsIt() {
        robot.isReady = true
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Start service").performClick()
            // The click only records the start intent, so the test delivers it to the service
            // itself.
            val start = shadowOf(application).nextStartedService
            val service = startService(start)
            assertTrue(TwisterStateHolder.isRunning.value)
            compose.onNodeWithText("Start service").assertIsNotEnabled()
            compose.onNodeWithText("Stop service").assertIsEnabled()

            // The next turn waits 2 s per 90 degrees of this one, plus 0.4 s; a second start adds no loop.
            val estimate = abs(turns().single().split(" ")[1].toInt()) * 2_000L / 90 + 400
            idle(estimate - 50)
            // A repeated start during the wait still leaves one turn at first and then exactly
            // two, so no second loop begins.
            service.get().onStartCommand(start, 0, 2)
            assertEquals(1, turns().size)
            idle(100)
            assertEquals(2, turns().size)
            idle(20_000)
            turns().forEach { turn ->
                val (_, degrees, speed) = turn.split(" ")
                // Every turn is between 25 and 180 degrees either way, always at speed 0.7.
                assertTrue(turn, abs(degrees.toInt()) in 25..180 && speed == "0.7")
            }

            compose.onNodeWithText("Stop service").performClick()
            // The Stop click records an intent, which the test delivers as the third start.
            service.get().onStartCommand(shadowOf(application).nextStartedService, 0, 3)
            assertEquals("stopMovement", robot.commands.last())
            assertFalse(TwisterStateHolder.isRunning.value)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            compose.onNodeWithText("Start service").assertIsEnabled()
            idle(10_000)
            // Ten more seconds add no turn after the stop.
            assertEquals("stopMovement", robot.commands.last())
        }
    }

    @Test
    fun notificationStopsTwistingAndOpensTheScreen() {
        robot.isReady = true
        val service = startService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Twister active", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        val stop = notification.actions.single()
        assertEquals("Stop Twist", stop.title)

        // Delivering the Stop Twist action's saved intent stops the service.
        service.get().onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(TwisterStateHolder.isRunning.value)
        idle(10_000)
        // Only one command comes before stopMovement and none after it.
        assertEquals("stopMovement", robot.commands.drop(1).single())
    }

    @Test
    fun noTurnUntilTheRobotIsReady() {
        val service = startService()
        idle(5_000)
        // With the robot not ready, five seconds pass without any command.
        assertEquals(emptyList<String>(), robot.commands)
        robot.isReady = true
        idle(1_000)
        assertEquals(1, turns().size)
        // Destroying the service ends this test's run of it.
        service.destroy()
    }
}
