// Stand-in for the temi robot SDK (the robot is a device these machines lack): one robot
// simulated in memory, with only the members TemiControl calls. It records every command it
// receives in `commands`; its device side (isReady, saveLocation, deleteLocation) is for runs and tests.
package com.robotemi.sdk

import com.robotemi.sdk.listeners.OnLocationsUpdatedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.robotemi.sdk.navigation.listener.OnCurrentPositionChangedListener
import com.robotemi.sdk.navigation.model.Position

class Robot private constructor() {
    private val readyListeners = mutableListOf<OnRobotReadyListener>()
    private val locationsListeners = mutableListOf<OnLocationsUpdatedListener>()
    private val positionListeners = mutableListOf<OnCurrentPositionChangedListener>()
    private val savedLocations = linkedMapOf<String, Position>()
    private var position = Position(0f, 0f, 0f)

    /** Every command received, in order, e.g. "turnBy 45 0.6". */
    val commands = mutableListOf<String>()

    /** Device side: setting it tells the ready listeners. */
    var isReady = false
        set(value) {
            field = value
            readyListeners.toList().forEach { it.onRobotReady(value) }
        }

    val locations: List<String> get() = savedLocations.keys.toList()

    fun addOnRobotReadyListener(listener: OnRobotReadyListener) { readyListeners += listener }
    fun removeOnRobotReadyListener(listener: OnRobotReadyListener) { readyListeners -= listener }
    fun addOnLocationsUpdatedListener(listener: OnLocationsUpdatedListener) { locationsListeners += listener }
    fun removeOnLocationsUpdateListener(listener: OnLocationsUpdatedListener) { locationsListeners -= listener }
    fun addOnCurrentPositionChangedListener(listener: OnCurrentPositionChangedListener) { positionListeners += listener }
    fun removeOnCurrentPositionChangedListener(listener: OnCurrentPositionChangedListener) { positionListeners -= listener }

    fun speak(request: TtsRequest) {
        commands += "speak ${request.speech}"
    }

    fun turnBy(degrees: Int, speed: Float) {
        commands += "turnBy $degrees $speed"
        moveTo(position.copy(yaw = position.yaw + degrees))
    }

    fun goToPosition(target: Position) {
        commands += "goToPosition $target"
        moveTo(target)
    }

    fun goTo(location: String) {
        commands += "goTo $location"
        savedLocations[location]?.let(::moveTo)
    }

    fun stopMovement() {
        commands += "stopMovement"
    }

    /** Device side: saves the current pose under [name] and tells the locations listeners. */
    fun saveLocation(name: String) {
        savedLocations[name] = position
        tellLocations()
    }

    /** Device side: forgets [name] and tells the locations listeners. */
    fun deleteLocation(name: String) {
        savedLocations.remove(name)
        tellLocations()
    }

    private fun moveTo(target: Position) {
        position = target
        positionListeners.toList().forEach { it.onCurrentPositionChanged(target) }
    }

    private fun tellLocations() {
        val names = locations
        locationsListeners.toList().forEach { it.onLocationsUpdated(names) }
    }

    companion object {
        private var instance = Robot()

        @JvmStatic
        fun getInstance(): Robot = instance

        /** For tests: a fresh robot, as after a restart (not ready, at 0, 0, 0, no locations). */
        fun reset() {
            instance = Robot()
        }
    }
}

/** A speech request; the stand-in shows no conversation layer, so only the text is kept. */
class TtsRequest private constructor(val speech: String) {
    companion object {
        @JvmStatic
        fun create(speech: String, @Suppress("UNUSED_PARAMETER") isShowOnConversationLayer: Boolean) = TtsRequest(speech)
    }
}
