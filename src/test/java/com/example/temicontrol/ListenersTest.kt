/*
 * Attaches ReadyListener, LocationsListener and PositionListener straight to the robot and checks
 * that each writes its callback into the compose state it was given. LocationsListener also keeps
 * the selection valid as locations come and go. Disposing a ListenerDisposable detaches all three,
 * after which the state stops changing.
 */
package com.example.temicontrol

import androidx.compose.runtime.mutableStateOf
import com.robotemi.sdk.Robot
import com.robotemi.sdk.navigation.model.Position
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenersTest {
    @Test
    fun listenersWriteRobotCallbacksIntoStateUntilDisposed() {
        Robot.reset()
        val robot = Robot.getInstance()
        val ready = mutableStateOf(false)
        val locations = mutableStateOf(emptyList<String>())
        val selected = mutableStateOf("")
        val pose = mutableStateOf(Position(0f, 0f, 0f))
        val readyListener = ReadyListener(ready)
        val locationsListener = LocationsListener(locations, selected)
        val positionListener = PositionListener(pose)
        robot.addOnRobotReadyListener(readyListener)
        robot.addOnLocationsUpdatedListener(locationsListener)
        robot.addOnCurrentPositionChangedListener(positionListener)

        robot.isReady = true
        robot.saveLocation("Kitchen")
        robot.saveLocation("Door")
        robot.turnBy(30, 0.5f)
        assertEquals(true, ready.value)
        assertEquals(listOf("Kitchen", "Door"), locations.value)
        // An empty selection takes the first location reported.
        assertEquals("Kitchen", selected.value)
        assertEquals(Position(0f, 0f, 30f), pose.value)

        selected.value = "Door"
        robot.deleteLocation("Kitchen")
        // Deleting a location that is not selected leaves the selection alone.
        assertEquals("Door", selected.value)
        robot.saveLocation("Hall")
        robot.deleteLocation("Door")
        // Deleting the selected Door leaves Hall as the only location, and it becomes the
        // selection.
        assertEquals("Hall", selected.value)
        robot.deleteLocation("Hall")
        // An empty list gives an empty selection.
        assertEquals("", selected.value)
        robot.isReady = false
        assertEquals(false, ready.value)

        ListenerDisposable(robot, positionListener, locationsListener, readyListener).dispose()
        robot.isReady = true
        robot.saveLocation("Lab")
        robot.turnBy(10, 0.5f)
        assertEquals(false, ready.value)
        // Still empty from the Hall deletion; Lab was never delivered.
        assertEquals(emptyList<String>(), locations.value)
        // The yaw stays 30, since the 10-degree turn came after dispose.
        assertEquals(Position(0f, 0f, 30f), pose.value)
    }
}
