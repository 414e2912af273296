/*
 * Shows a leaderboard that switches between a daily and an all-time view, reading everything it
 * renders from the view model's state flow. On entry it asks the view model to refresh. The filter
 * chips, the top-bar refresh button and the Retry button all call back into the view model. The
 * area below the chips shows a spinner, an error with Retry, an empty message or the ranked list,
 * depending on whether a board is present and whether it has entries.
 */
package app.selbefen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.selbefen.game.LeaderboardViewModel

/** Daily and all-time leaderboard. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaderboardScreen(
    vm: LeaderboardViewModel,
    myId: Long,
    onBack: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this refresh runs once when the screen enters composition and not on every
    // recomposition; later reloads come only from the refresh or Retry buttons.
    LaunchedEffect(Unit) { vm.refresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Leaderboard") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, null) } },
                actions = { IconButton(onClick = vm::refresh) { Icon(Icons.Default.Refresh, null) } },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().padding(horizontal = 16.dp)) {
            // Daily / All-time switch.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one chip is selected at a time, because both read the same allTime flag
                // with opposite polarity.
                FilterChip(selected = !state.allTime, onClick = { vm.show(false) }, label = { Text("Daily") })
                FilterChip(selected = state.allTime, onClick = { vm.show(true) }, label = { Text("All-time") })
            }
            Box(Modifier.fillMaxSize()) {
                val board = state.board
                when {
                    // The spinner appears only while no board exists yet; if a board is already
                    // present, it stays on screen during a reload.
                    board == null && state.loading ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    board == null ->
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Falls back to a fixed message when the state carries no error text.
                            Text(state.error ?: "Couldn't load the leaderboard")
                            TextButton(onClick = vm::refresh) { Text("Retry") }
                        }
                    // Board is known to be non-null here because both null cases were handled
                    // above.
                    board.entries.isEmpty() ->
                        Text(
                            if (state.allTime) "Nobody has scored yet." else "Nobody has scored yet today.",
                            Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A header row sits above the entries: the board's date for the daily
                        // view, or a fixed label for all-time.
                        item {
                            Text(
                                if (state.allTime) "All rounds ever played" else board.date,
                                modifier = Modifier.padding(vertical = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // Keying by playerId keeps rows stable across refreshes but requires each
                        // player to appear only once. For scores 50, 40, 40 and 30 the ranks come
                        // out as 1, 2, 2 and 4. The row for the current user is the one whose
                        // playerId equals myId.
                        items(board.entries, key = { it.playerId }) { entry ->
                            // Competition rank: players who tie on score share the best (lowest) rank.
                            LeaderboardRow(
                                board.entries.count { it.totalScore > entry.totalScore } + 1,
                                entry,
                                entry.playerId == myId,
                            )
                        }
                    }
                }
            }
        }
    }
}
