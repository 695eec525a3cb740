/*
 * Removes the position, locations and ready listeners from the robot when the Compose effect that
 * returned this object is disposed, so they stop writing state.
 */
package com.example.temicontrol

import androidx.compose.runtime.DisposableEffectResult
import com.robotemi.sdk.Robot

class ListenerDisposable(
    private val robot: Robot,
    private val positionListener: PositionListener,
    private val locationsListener: LocationsListener,
    private val readyListener: ReadyListener
) : DisposableEffectResult {
    override fun dispose() {
        robot.removeOnCurrentPositionChangedListener(positionListener)
        robot.removeOnLocationsUpdateListener(locationsListener)
        robot.removeOnRobotReadyListener(readyListener)
    }
}
