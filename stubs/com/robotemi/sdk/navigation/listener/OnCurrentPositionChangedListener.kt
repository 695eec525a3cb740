// Stand-in for the temi robot SDK: the robot's pose callback.
package com.robotemi.sdk.navigation.listener

import com.robotemi.sdk.navigation.model.Position

interface OnCurrentPositionChangedListener {
    fun onCurrentPositionChanged(position: Position)
}
