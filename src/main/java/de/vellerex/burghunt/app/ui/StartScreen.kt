/*
 * Renders the start screen where a player enters a team name and then joins a game, creates one or
 * takes over its leadership, depending on the selected mode. The stored server address and last
 * team name come in as flows from the settings; everything else is local Compose state held with
 * remember. Submitting sets a busy flag and launches a coroutine that calls the matching
 * repository method with the effective server. The coroutine puts any exception message into the
 * error text and always clears busy in the end.
 */
package de.vellerex.burghunt.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import de.vellerex.burghunt.app.AppContainer
import kotlinx.coroutines.launch

@Composable
fun StartScreen(c: AppContainer) {
    val scope = rememberCoroutineScope()
    // Until the settings flows emit, collectAsState supplies the given initial values, so the
    // first frames show the default server and an empty last name.
    val serverUrl by c.settings.serverUrl.collectAsState("https://game-server.example")
    val lastName by c.settings.lastName.collectAsState("")

    // These values live only in remember, not in saveable state, so they are lost when the
    // composition is recreated.
    var mode by remember { mutableStateOf(StartMode.JOIN) }
    var name by remember { mutableStateOf("") }
    // JOIN and TAKEOVER share this one code value, so switching between those modes keeps an
    // already entered code.
    var code by remember { mutableStateOf("") }       // join / takeover
    var pin by remember { mutableStateOf("") }        // takeover
    var gameName by remember { mutableStateOf("Burghunt") } // create
    // Null means the stored server setting is used; it stays null until the user edits the server
    // field.
    var serverOverride by remember { mutableStateOf<String?>(null) }
    var showServer by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Vorbelegen, sobald der gespeicherte Name geladen ist – ohne die Eingabe zu überschreiben.
    LaunchedEffect(lastName) { if (name.isEmpty()) name = lastName }

    // The effective server is the manual override when one exists, otherwise the stored setting,
    // and it is recomputed on every recomposition.
    val server = serverOverride ?: serverUrl

    // Scan results go through parseJoinQr, and code changes only when that returns a non-null
    // value, so a cancelled or unusable scan leaves the current code untouched.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        parseJoinQr(result.contents)?.let { code = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Burghunt", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text("Das GPS-Fangspiel für draußen.", style = MaterialTheme.typography.bodyLarge)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(mode == StartMode.JOIN, { mode = StartMode.JOIN }, { Text("Beitreten") })
            FilterChip(mode == StartMode.CREATE, { mode = StartMode.CREATE }, { Text("Spiel anlegen") })
            FilterChip(mode == StartMode.TAKEOVER, { mode = StartMode.TAKEOVER }, { Text("Leitung übernehmen") })
        }

        SectionCard {
            // take(20) cuts longer input, including pasted text, to its first 20 characters.
            OutlinedTextField(
                value = name, onValueChange = { name = it.take(20) },
                label = { Text("Teamname") }, supportingText = { Text("So siehst du die anderen auf der Karte.") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )

            when (mode) {
                StartMode.JOIN -> {
                    // Input is uppercased, stripped of anything that is not a letter or digit,
                    // then cut to 6 characters, so typing "ab-12 cd9" stores "AB12CD".
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(6) },
                        label = { Text("Einladungscode") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The scan prompt has the beep turned off and an unlocked orientation, so the
                    // camera view can rotate with the device.
                    OutlinedButton(
                        onClick = {
                            scanner.launch(
                                ScanOptions().setPrompt("QR-Code vom Handy der Spielleitung scannen")
                                    .setBeepEnabled(false).setOrientationLocked(false),
                            )
                        },
                    ) { Text("QR-Code scannen") }
                }
                StartMode.CREATE -> {
                    // Game names are cut to 40 characters; leading and trailing spaces are removed
                    // only on submit.
                    OutlinedTextField(
                        value = gameName, onValueChange = { gameName = it.take(40) },
                        label = { Text("Spielname") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "Du wirst die Spielleitung: Du steckst das Spielfeld ab, teilst Teams ein " +
                            "und siehst alle Handys. Mitspielen kannst du dann nicht.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                StartMode.TAKEOVER -> {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(6) },
                        label = { Text("Einladungscode") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // Only digits are kept, up to 6, and NumberPassword gives a numeric keyboard
                    // with masked input.
                    OutlinedTextField(
                        value = pin, onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(6) },
                        label = { Text("Spielleitungs-PIN") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Für den Fall, dass das Handy der Spielleitung ausfällt.",
                        style = MaterialTheme.typography.bodySmall)
                }
            }

            error?.let { Text(it, color = danger) }

            // JOIN needs a full 6-character code and TAKEOVER also a 6-digit PIN, while CREATE
            // needs neither. Every mode also requires a non-blank name and no request in flight,
            // so a JOIN with code "AB12" stays disabled.
            val canSubmit = when (mode) {
                StartMode.JOIN -> code.length == 6
                StartMode.CREATE -> true
                StartMode.TAKEOVER -> code.length == 6 && pin.length == 6
            } && name.isNotBlank() && !busy

            // Setting busy before launching disables the button at once, which stops a second tap
            // from starting a parallel request; the old error is cleared at the same time.
            Button(
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            // Server-Override erst beim Absenden persistieren, nicht bei jedem Tastendruck.
                            if (serverOverride != null) c.settings.setServerUrl(server)
                            when (mode) {
                                // The team name is trimmed before sending, while code and PIN go
                                // through unchanged because their fields already filtered them.
                                StartMode.JOIN -> c.repo.joinGame(server, code, name.trim())
                                StartMode.CREATE -> c.repo.createGame(server, gameName.trim(), name.trim())
                                StartMode.TAKEOVER -> c.repo.takeover(server, code, pin, name.trim())
                            }
                        } catch (e: Exception) {
                            // The repository's exception message is shown as it is, and a fixed
                            // fallback text appears only when the message is null.
                            error = e.message ?: "Das hat nicht geklappt"
                        } finally {
                            // This runs on success and on failure alike, so the button becomes
                            // usable again either way.
                            busy = false
                        }
                    }
                },
                enabled = canSubmit, modifier = Modifier.fillMaxWidth(),
            ) { Text(when (mode) {
                StartMode.JOIN -> "Beitreten"
                StartMode.CREATE -> "Spiel anlegen"
                StartMode.TAKEOVER -> "Spielleitung übernehmen"
            }) }
        }

        TextButton(onClick = { showServer = !showServer }) {
            Text(if (showServer) "Server ausblenden" else "Server")
        }
        if (showServer) {
            // The field shows the effective server, so it starts with the stored address. The
            // first edit turns it into an override that stays local until the next submit saves
            // it.
            OutlinedTextField(
                value = server, onValueChange = { serverOverride = it },
                label = { Text("Server-Adresse") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                supportingText = { Text("Nur ändern, wenn die Spielleitung einen anderen Server nutzt.") },
            )
        }

        Text("Version 0.1.0", style = MaterialTheme.typography.bodySmall)
    }
}
