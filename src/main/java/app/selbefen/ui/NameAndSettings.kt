/*
 * Builds the two account screens: a first-run screen where the player picks a name, and a settings
 * screen to rename, read the scoring rules and change the server. Both screens read the same busy,
 * error and message state from SessionViewModel, send actions through its register, rename and
 * setServerUrl calls, and clear its messages when they leave composition. ServerField and
 * FormMessages are private pieces shared by both screens, so a server or message change affects
 * both.
 */
package app.selbefen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.selbefen.data.Session
import app.selbefen.game.FormState
import app.selbefen.game.SessionViewModel
import app.selbefen.ui.theme.GameColors

/** Name entry screen; registers the player under the chosen name. */
@Composable
fun NameScreen(vm: SessionViewModel, session: Session, onOffline: () -> Unit = {}) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started; busy
    // disables the buttons, and error and message feed FormMessages.
    val form by vm.form.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed name across configuration changes; it starts empty on each
    // first entry.
    var name by rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, so the effect starts once per entry and is not restarted by recomposition;
    // onDispose runs only when the screen leaves composition.
    DisposableEffect(Unit) {
        // Clear form messages when leaving this screen.
        onDispose { vm.clearMessages() }
    }

    // imePadding before verticalScroll shrinks the scroll area above the keyboard, so the field
    // and button can still be scrolled into view; the padding applied last insets the content
    // inside the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Word Grid",
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Everyone plays the same board at the same time. Every word you find scores.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(32.dp))
        // take(20) caps the name at 20 characters: pasting 25 characters keeps the first 20. The
        // Go key registers only when the name is not blank.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(20) },
            label = { Text("Your name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                if (name.isNotBlank()) vm.register(name)
            }),
        )
        Spacer(Modifier.height(16.dp))
        // Enabled only for a non-blank name while no request is in flight, so repeated taps during
        // a request do nothing.
        Button(
            onClick = { vm.register(name) },
            enabled = name.isNotBlank() && !form.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (form.busy) "Joining..." else "Start playing")
        }
        // Shows the view model's error and then its message under the button, if either is set.
        FormMessages(form)

        Spacer(Modifier.height(8.dp))
        // onOffline defaults to a no-op, so this button does nothing unless a caller supplies a
        // handler.
        TextButton(onClick = onOffline) {
            Text("Play offline", style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(32.dp))
        // Declared inside the Column, so it lives only as long as this screen; after a save the
        // editor closes and the button shows session.serverUrl again.
        var editingServer by rememberSaveable { mutableStateOf(false) }
        if (editingServer) {
            ServerField(
                current = session.serverUrl,
                busy = form.busy,
                onSave = { vm.setServerUrl(it); editingServer = false },
            )
        } else {
            TextButton(onClick = { editingServer = true }) {
                Text(
                    "Server: ${session.serverUrl}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Change-name and server controls for a player who already has a name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SessionViewModel, session: Session, onBack: () -> Unit) {
    val form by vm.form.collectAsStateWithLifecycle()
    // Starts from the current name, or empty when the session has none, so the field opens with
    // the name to edit.
    var name by rememberSaveable { mutableStateOf(session.name.orEmpty()) }

    // Same cleanup as the name screen: leaving settings clears form messages so they don't carry
    // over to the next screen.
    DisposableEffect(Unit) { onDispose { vm.clearMessages() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Your name", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Uses the same 20-character cap as the name screen.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(20) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Enabled only if the trimmed text differs from the saved name: with a saved name
            // "Ann", typing "Ann " trims to "Ann" and keeps the button off. When the session has
            // no name, any non-blank text enables it.
            Button(
                onClick = { vm.rename(name) },
                enabled = name.isNotBlank() && name.trim() != session.name && !form.busy,
            ) { Text("Save name") }
            FormMessages(form)

            Spacer(Modifier.height(24.dp))
            HorizontalDivider()
            Spacer(Modifier.height(24.dp))

            Text("Scoring", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Static rules text; nothing here computes a score, so it has to be edited by hand if
            // the scoring code changes.
            Text(
                "Each letter is worth points: common letters (E S I A R N T O) 1, " +
                    "L C D U 2, P M G H 3, B Y 4, F V 5, K W 6, Z X 7, J and Qu 8. " +
                    "Longer words multiply their letter points: up to 4 letters ×1, " +
                    "then half as much again for each extra letter (5 letters ×1.5, " +
                    "6 ×2, 7 ×2.5, 8 ×3, and so on). " +
                    "Every word you find scores, even if other players found it too. " +
                    "Bonuses: use every tile on the board in your words for +25, and " +
                    "every tile twice for another +50.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(24.dp))
            HorizontalDivider()
            Spacer(Modifier.height(24.dp))

            Text("Server", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Changing the server signs you out, since your name belongs to the old server.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the name screen, nothing closes here, so the field stays visible after
            // saving.
            ServerField(
                current = session.serverUrl,
                busy = form.busy,
                onSave = vm::setServerUrl,
            )

            Spacer(Modifier.height(24.dp))
            Text(
                "Version 1.6",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * URL editor with a save button and, when the current server is not the default, a one-tap reset
 * to it. It reports the chosen URL through onSave and leaves applying it to the caller.
 */
@Composable
private fun ServerField(current: String, busy: Boolean, onSave: (String) -> Unit) {
    // Keyed on current, so when the session's server changes after a save, the remembered text
    // resets to the new value and drops the old edit.
    var url by rememberSaveable(current) { mutableStateOf(current) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("Server URL") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only when not busy and the trimmed text is non-blank and differs from current: "
        // x " against a current "x" stays disabled. The untrimmed text is what gets passed to
        // onSave.
        OutlinedButton(
            onClick = { onSave(url) },
            enabled = !busy && url.isNotBlank() && url.trim() != current,
        ) { Text("Save server") }
        // Offer a way back to the default server.
        if (current != "https://s1.selbefen.example/selbefen") {
            // Sends the built-in default address straight to onSave, without the text field;
            // disabled while a request is in flight.
            TextButton(onClick = { onSave("https://s1.selbefen.example/selbefen") }, enabled = !busy) {
                Text("Reset to default server")
            }
        }
    }
}

/**
 * Shows the form's error and then its confirmation message, each only when non-null, with a spacer
 * above each one.
 */
@Composable
private fun FormMessages(form: FormState) {
    // The error uses the bad colour; if both fields are set, both lines show, error first.
    form.error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = GameColors.bad, style = MaterialTheme.typography.bodyMedium)
    }
    // The message uses the good colour, so success text is told apart from errors.
    form.message?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = GameColors.good, style = MaterialTheme.typography.bodyMedium)
    }
}
