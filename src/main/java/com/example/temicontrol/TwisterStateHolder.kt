/*
 * Holds a process-wide running flag that the service writes and others observe as a read-only
 * StateFlow, starting false.
 */
package com.example.temicontrol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TwisterStateHolder {
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    fun setRunning(running: Boolean) {
        _isRunning.value = running
    }
}
