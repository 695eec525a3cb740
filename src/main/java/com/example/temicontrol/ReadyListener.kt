/*
 * Forwards the robot's ready flag into Compose state, including false when readiness is lost.
 */
package com.example.temicontrol

import androidx.compose.runtime.MutableState
import com.robotemi.sdk.listeners.OnRobotReadyListener

class ReadyListener(
    private val isRobotReady: MutableState<Boolean>
) : OnRobotReadyListener {
    override fun onRobotReady(isReady: Boolean) {
        isRobotReady.value = isReady
    }
}
