/*
 * Copies each position update from the robot into Compose state, so composables that read it
 * recompose with the latest pose.
 */
package com.example.temicontrol

import androidx.compose.runtime.MutableState
import com.robotemi.sdk.navigation.listener.OnCurrentPositionChangedListener
import com.robotemi.sdk.navigation.model.Position

class PositionListener(
    private val currentPosition: MutableState<Position>
) : OnCurrentPositionChangedListener {
    override fun onCurrentPositionChanged(position: Position) {
        currentPosition.value = position
    }
}
