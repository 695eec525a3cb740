// Stand-in for the temi robot SDK: the robot's listener interfaces that TemiControl implements.
package com.robotemi.sdk.listeners

interface OnRobotReadyListener {
    fun onRobotReady(isReady: Boolean)
}

interface OnLocationsUpdatedListener {
    fun onLocationsUpdated(locations: List<String>)
}
