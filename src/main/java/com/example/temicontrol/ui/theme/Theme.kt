/*
 * Wraps the app's composable content in the default MaterialTheme.
 */
package com.example.temicontrol.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TemiControlTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
