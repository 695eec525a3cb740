// Stand-in for the temi robot SDK: a pose on the robot's map (yaw in degrees here).
package com.robotemi.sdk.navigation.model

data class Position(val x: Float, val y: Float, val yaw: Float)
