/*
 * Chooses what the app shows from two inputs: a session collected from the container, and a saved
 * offline flag. The offline flag wins, a null session shows a spinner, an unregistered session
 * shows name entry, and otherwise a signed-in flow runs. That flow routes between lobby, game,
 * leaderboard, stats/history and settings with a saveable screen value, and back on every screen
 * except the lobby returns to the lobby. The session and offline view models are created once here
 * and handed down.
 */
package app.selbefen.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.selbefen.data.AppContainer
import app.selbefen.data.Session
import app.selbefen.game.GameViewModel
import app.selbefen.game.LeaderboardViewModel
import app.selbefen.game.LobbyViewModel
import app.selbefen.game.OfflineViewModel
import app.selbefen.game.SessionViewModel
import app.selbefen.game.StatsTab
import app.selbefen.game.StatsViewModel

/**
 * App entry: offline mode shows [OfflineScreen]; while the session loads a
 * spinner is shown. Unregistered → [NameScreen]. Signed in → the lobby-first
 * flow, starting in [Screen.Lobby].
 */
@Composable
fun SelbeFenRoot(container: AppContainer) {
    val session by container.session.collectAsStateWithLifecycle()
    val sessionVm = viewModel<SessionViewModel> { SessionViewModel(container) }
    val offlineVm = viewModel<OfflineViewModel> {
        OfflineViewModel(container::wordList, container.prefs)
    }
    // Saveable, so offline mode survives configuration changes.
    var offline by rememberSaveable { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize()) {
        // A local copy lets the null check below smart-cast the delegated property.
        val s = session
        when {
            // Checked first, so offline play works even while the session is still null or
            // unregistered. Its callback clears the flag, which hands control back to the session
            // branches.
            offline -> OfflineScreen(vm = offlineVm) { offline = false }
            s == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            !s.isRegistered -> NameScreen(vm = sessionVm, session = s) { offline = true }
            else -> SignedIn(container, s, sessionVm) { offline = true }
        }
    }
}

@Composable
private fun SignedIn(
    container: AppContainer,
    session: Session,
    sessionVm: SessionViewModel,
    onOffline: () -> Unit,
) {
    // With no player id, nothing is drawn and no view model is created. This also keeps the keys
    // below from using a null id.
    val pid = session.playerId ?: return
    // This state lives inside SignedIn. When the branch leaves composition, for example after
    // switching to offline, the next sign-in starts at the lobby again.
    var screen by rememberSaveable { mutableStateOf(Screen.Lobby) }

    // The game, lobby and stats VMs key off player + server, so signing out or
    // switching server re-scopes them, while one VM lives across every game in
    // a session.
    val key = "$pid-${session.serverUrl}"

    val gameVm = viewModel<GameViewModel>(key = "game-${key}") { GameViewModel(container) }
    val lobbyVm = viewModel<LobbyViewModel>(key = "lobby-${key}") { LobbyViewModel(container) }
    // One lambda is shared by the BackHandlers and the screens' back callbacks, so both paths
    // reset to the lobby the same way.
    val backToLobby = { screen = Screen.Lobby }

    when (screen) {
        Screen.Lobby -> {
            // Started and stopped with the lobby's lifecycle.
            LifecycleStartEffect(lobbyVm) { lobbyVm.start(); onStopOrDispose { lobbyVm.stop() } }
            LobbyScreen(
                vm = lobbyVm,
                myId = pid,
                myName = session.name.orEmpty(),
                onPlay = { screen = Screen.Game },
                onLeaderboard = { screen = Screen.Leaderboard },
                onSettings = { screen = Screen.Settings },
                onOffline = onOffline,
                onStats = { screen = Screen.Stats },
                onHistory = { screen = Screen.History },
            )
        }
        Screen.Game -> {
            // Intercepts system back so it returns to the lobby instead of leaving the activity.
            // The lobby has no handler, so back there keeps its default behaviour.
            BackHandler(onBack = backToLobby)
            // Started and stopped with the game screen's lifecycle; the VM
            // instance itself is reused across games.
            LifecycleStartEffect(gameVm) { gameVm.start(); onStopOrDispose { gameVm.stop() } }
            GameScreen(
                vm = gameVm,
                myId = pid,
                myName = session.name.orEmpty(),
                serverUrl = session.serverUrl,
                onBack = backToLobby,
                onOffline = onOffline,
            )
        }
        Screen.Leaderboard -> {
            BackHandler(onBack = backToLobby)
            // Unlike the others, this view model has no key, so one instance is shared regardless
            // of player or server.
            val vm = viewModel<LeaderboardViewModel> { LeaderboardViewModel(container) }
            LeaderboardScreen(vm = vm, myId = pid, onBack = backToLobby)
        }
        // Stats and History share one keyed view model. Only the starting tab differs, chosen from
        // the current screen value.
        Screen.Stats, Screen.History -> {
            BackHandler(onBack = backToLobby)
            val vm = viewModel<StatsViewModel>(key = "stats-${key}") { StatsViewModel(container) }
            StatsScreen(
                viewModel = vm,
                selfPlayerId = pid,
                onBack = backToLobby,
                initialTab = if (screen == Screen.History) StatsTab.History else StatsTab.Stats,
            )
        }
        Screen.Settings -> {
            BackHandler(onBack = backToLobby)
            // Settings reuses the root's session view model, so changes made here reach the same
            // instance that NameScreen uses.
            SettingsScreen(vm = sessionVm, session = session, onBack = backToLobby)
        }
    }
}
