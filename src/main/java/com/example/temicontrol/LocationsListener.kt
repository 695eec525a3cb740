/*
 * Copies the robot's saved location names into Compose state and keeps the selection pointing at
 * one of them.
 */
package com.example.temicontrol

import androidx.compose.runtime.MutableState
import com.robotemi.sdk.listeners.OnLocationsUpdatedListener

class LocationsListener(
    private val savedLocations: MutableState<List<String>>,
    private val selectedLocation: MutableState<String>
) : OnLocationsUpdatedListener {
    override fun onLocationsUpdated(locations: List<String>) {
        savedLocations.value = locations
        // A blank or vanished selection falls back to the first name, or to an empty string when
        // the list is empty.
        if (selectedLocation.value.isBlank() || !locations.contains(selectedLocation.value)) {
            selectedLocation.value = locations.firstOrNull().orEmpty()
        }
    }
}
