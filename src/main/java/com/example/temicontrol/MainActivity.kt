/*
 * Builds one Compose screen for driving a temi robot through its SDK. It shows status, speaks,
 * turns, saves and returns to a position, picks and goes to a named destination, stops movement,
 * and starts or stops a foreground service. MainActivity only hosts ControlScreen inside the app
 * theme. ControlScreen keeps readiness, the location list, the selection and positions in
 * remembered Compose state, which SDK listeners update while the screen is composed. Robot
 * commands from the buttons pass through a guarded sender, and the service buttons follow
 * TwisterStateHolder.isRunning, collected as state.
 */
package com.example.temicontrol

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.temicontrol.ui.theme.TemiControlTheme
import com.robotemi.sdk.Robot
import com.robotemi.sdk.TtsRequest
import com.robotemi.sdk.listeners.OnLocationsUpdatedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.robotemi.sdk.navigation.listener.OnCurrentPositionChangedListener
import com.robotemi.sdk.navigation.model.Position

/**
 * Entry activity; it sets its content once and leaves all state and behavior to ControlScreen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TemiControlTheme { ControlScreen() } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembering the singleton keeps the same reference across recompositions, so the
    // DisposableEffect keyed on it does not tear down and re-register its listeners.
    val robot = remember { Robot.getInstance() }
    // honor foreground service state
    val isServiceRunning by TwisterStateHolder.isRunning.collectAsState()

    // These initial values are read from the SDK once, on first composition; after that only the
    // listeners below and the List destinations button change them.
    var isRobotReady by remember { mutableStateOf(robot.isReady) }
    var locations by remember { mutableStateOf(robot.locations) }
    // With no locations the selection is blank, which keeps the go-to button disabled until a name
    // is available.
    var selectedLocation by remember { mutableStateOf(locations.firstOrNull().orEmpty()) }
    var expanded by remember { mutableStateOf(false) }
    var currentPosition by remember { mutableStateOf<Position?>(null) }
    var savedPosition by remember { mutableStateOf<Position?>(null) }

    // Registers the listeners when the screen enters composition. Each one writes straight into
    // the remembered state, so SDK callbacks trigger recomposition.
    DisposableEffect(robot) {
        val readyListener = object : OnRobotReadyListener {
            override fun onRobotReady(isReady: Boolean) {
                isRobotReady = isReady
            }
        }
        val locationsListener = object : OnLocationsUpdatedListener {
            override fun onLocationsUpdated(updatedLocations: List<String>) {
                locations = updatedLocations
                // Keeps the user's choice when it survives the update and otherwise falls back to
                // the first entry. For example, a selected "kitchen" with an update of ["lobby",
                // "desk"] becomes "lobby", and an empty update leaves it blank.
                if (selectedLocation !in updatedLocations) {
                    selectedLocation = updatedLocations.firstOrNull().orEmpty()
                }
            }
        }
        val positionListener = object : OnCurrentPositionChangedListener {
            override fun onCurrentPositionChanged(position: Position) {
                // The first callback makes currentPosition non-null, which is what enables the Set
                // A button.
                currentPosition = position
            }
        }

        robot.addOnRobotReadyListener(readyListener)
        robot.addOnLocationsUpdatedListener(locationsListener)
        robot.addOnCurrentPositionChangedListener(positionListener)

        // Removes the listeners in reverse order of registration, so callbacks stop writing into
        // the state of a composition that has left the screen.
        onDispose {
            robot.removeOnCurrentPositionChangedListener(positionListener)
            robot.removeOnLocationsUpdateListener(locationsListener)
            robot.removeOnRobotReadyListener(readyListener)
        }
    }

    // capability flag: is a temi launcher package installed?
    val launcherInstalled = remember {
        // Checks two launcher package names. The result is remembered, so it is computed once per
        // composition of this screen and not re-checked on recomposition.
        isPackageInstalled(context, "com.roboteam.teamy.usa") ||
                isPackageInstalled(context, "com.roboteam.teamy.china")
    }

    // guarded sender: do nothing until ready and never let SDK exceptions crash UI
    val send: (String, () -> Unit) -> Unit = remember {
        { _, action ->
            if (isRobotReady) {
                // The label argument is ignored. Because isRobotReady is a delegated state, the
                // remembered lambda reads its current value on every call. Catching Throwable
                // means any failure inside the action is dropped silently.
                try {
                    action()
                } catch (_: Throwable) {
                    // keep UI responsive
                }
            }
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "TemiControl",
                style = MaterialTheme.typography.headlineMedium
            )

            TemiStatusCard(
                launcherPresent = launcherInstalled,
                robotReady = isRobotReady,
                availableLocations = locations
            )

            // Speech goes through send like every other robot command, so it is skipped while the
            // robot is not ready.
            Button(
                onClick = {
                    send("TTS") { robot.speak(TtsRequest.create("Starting...", true)) }
                },
                enabled = isRobotReady
            ) { Text("TTS — Starting...") }

            // Shows the live position next to the saved one, so the user can see what Set A
            // captured.
            PositionCard(current = currentPosition, saved = savedPosition)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Saving only copies the latest position object into state and makes no SDK call,
                // which is why it does not go through send.
                Button(
                    onClick = { savedPosition = currentPosition },
                    enabled = isRobotReady && currentPosition != null
                ) { Text("Set A (save position)") }

                // The let skips the call when nothing is saved, although the enabled flag already
                // prevents a click in that case.
                OutlinedButton(
                    onClick = { savedPosition?.let { target -> send("GoToPosition") { robot.goToPosition(target) } } },
                    enabled = isRobotReady && savedPosition != null
                ) { Text("Set B (go to saved position)") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The two turn buttons differ only in the sign of the angle.
                OutlinedButton(
                    onClick = { send("Turn left") { robot.turnBy(-45, 0.6f) } },
                    enabled = isRobotReady
                ) { Text("Turn left 45°") }

                OutlinedButton(
                    onClick = { send("Turn right") { robot.turnBy(45, 0.6f) } },
                    enabled = isRobotReady
                ) { Text("Turn right 45°") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Starting the service bypasses send, so only the enabled flag gates it on
                // readiness. Start is enabled only while the service is not running and Stop only
                // while it is, both following TwisterStateHolder.
                Button(
                    onClick = {
                        ContextCompat.startForegroundService(context, Intent(context, TwisterService::class.java))
                    },
                    enabled = isRobotReady && !isServiceRunning
                ) { Text("Start service") }

                OutlinedButton(
                    onClick = { TwisterService.stop(context) },
                    enabled = isServiceRunning
                ) { Text("Stop service") }
            }

            Button(
                onClick = {
                    send("List destinations") {
                        // Refreshes the list from the SDK right away instead of waiting for the
                        // listener, then applies the same fallback rule, which also treats a blank
                        // selection as invalid.
                        locations = robot.locations
                        if (selectedLocation.isBlank() || selectedLocation !in locations) {
                            selectedLocation = locations.firstOrNull().orEmpty()
                        }
                    }
                },
                enabled = isRobotReady
            ) { Text("List destinations") }

            // Tapping the anchor toggles the menu; dismissing it or choosing an item closes it.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded }
            ) {
                // The field is read-only with a no-op change handler, so the selection changes
                // only through the menu items. menuAnchor positions the menu relative to this
                // field.
                TextField(
                    value = selectedLocation,
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    enabled = isRobotReady && locations.isNotEmpty(),
                    readOnly = true,
                    label = { Text("Destinations") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    },
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )

                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Builds one menu item per location currently held in state, so a refresh or
                    // listener update changes the menu on the next recomposition.
                    locations.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                selectedLocation = option
                                expanded = false
                            }
                        )
                    }
                }
            }

            // Sends the selected name to the SDK; the button stays disabled while the name is
            // blank.
            Button(
                onClick = { send("Go to $selectedLocation") { robot.goTo(selectedLocation) } },
                enabled = isRobotReady && selectedLocation.isNotBlank()
            ) { Text("Go to selected destination") }

            // Stop movement is gated only on readiness, so it stays available whatever else is
            // running.
            Button(
                onClick = { send("Stop movement") { robot.stopMovement() } },
                enabled = isRobotReady
            ) { Text("Stop movement") }
        }
    }
}

/**
 * Shows launcher presence and readiness as yes or no, plus the number of known locations.
 */
@Composable
private fun TemiStatusCard(
    launcherPresent: Boolean,
    robotReady: Boolean,
    availableLocations: List<String>,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "temi status", style = MaterialTheme.typography.titleMedium)
            Text(text = "Launcher present: ${if (launcherPresent) "yes" else "no"}")
            Text(text = "Robot ready: ${if (robotReady) "yes" else "no"}")
            Text(text = "Saved locations: ${availableLocations.size}")
        }
    }
}

@Composable
private fun PositionCard(
    current: Position?,
    saved: Position?,
    modifier: Modifier = Modifier
) {
    // Formats to two decimals, so 1.234f becomes "1.23", and shows a dash for null. String.format
    // uses the default locale, so the decimal separator can vary.
    fun fmt(value: Float?): String =
        value?.let { String.format("%.2f", it) } ?: "—"

    // Both rows share fmt, so a missing current or saved position shows dashes in place of x, y
    // and yaw.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "position", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Current: x=${fmt(current?.x)}" +
                    "  y=${fmt(current?.y)}" +
                    "  yaw=${fmt(current?.yaw)}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "Saved:   x=${fmt(saved?.x)}" +
                    "  y=${fmt(saved?.y)}" +
                    "  yaw=${fmt(saved?.yaw)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * getPackageInfo throws NameNotFoundException when the package is not visible to this app; that
 * exception maps to false, and other exceptions propagate.
 */
private fun isPackageInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Renders the full ControlScreen inside the theme for the IDE preview.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun ControlScreenPreview() {
    TemiControlTheme {
        ControlScreen()
    }
}
