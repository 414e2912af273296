/*
 * Draws the lobby of a shared-board word game. LobbyScreen reads LobbyState from the view model
 * and passes it to the stateless LobbyContent. Until a lobby exists, LobbyContent shows a
 * connecting or error placeholder; after that it shows a scrolling list of cards: the current or
 * next board, the last round, today's standings, stats, solo play and rules. Every navigation
 * action comes in as a callback, so nothing in this file changes game state. Ranks in the score
 * lists are worked out here from the scores, so tied players share a rank.
 */
package app.selbefen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.selbefen.data.BoardKind
import app.selbefen.data.LeaderboardEntry
import app.selbefen.data.Lobby
import app.selbefen.data.RoundSummary
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.FULL_BOARD_TWICE
import app.selbefen.game.LobbyState
import app.selbefen.game.LobbyViewModel
import app.selbefen.ui.theme.GameColors

/**
 * Thin wrapper that ties the screen to the view model; the other parameters are passed straight
 * through.
 */
@Composable
fun LobbyScreen(
    vm: LobbyViewModel,
    myId: Long,
    myName: String,
    onPlay: () -> Unit,
    onLeaderboard: () -> Unit,
    onSettings: () -> Unit,
    onOffline: () -> Unit,
    onStats: () -> Unit,
    onHistory: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops observing the flow while it is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // LobbyContent takes a plain LobbyState, so it can be driven without a view model.
    LobbyContent(state, myId, myName, onPlay, onLeaderboard, onSettings, onOffline, onStats, onHistory)
}

/**
 * A null lobby means nothing has loaded yet. state.error is shown in both branches: as the main
 * message before loading and as a banner afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LobbyContent(
    state: LobbyState,
    myId: Long,
    myName: String,
    onPlay: () -> Unit,
    onLeaderboard: () -> Unit,
    onSettings: () -> Unit,
    onOffline: () -> Unit = {},
    onStats: () -> Unit = {},
    onHistory: () -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Word Grid", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text(myName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                actions = {
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Settings") }
                },
            )
        },
    ) { padding ->
        val lobby = state.lobby
        // The spinner stays on screen even once an error is known; only the text under it changes.
        if (lobby == null) {
            Column(
                Modifier.padding(padding).fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(state.error ?: "Connecting...")
                // Offer solo play when the lobby can't be reached.
                if (state.error != null) {
                    Spacer(Modifier.height(24.dp))
                    OutlinedButton(onClick = onOffline) {
                        Text("Play offline instead")
                    }
                }
            }
            // Returning early from the Scaffold content stops the list from being built, and it
            // lets lobby be smart-cast to non-null below.
            return@Scaffold
        }

        LazyColumn(
            Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An error that arrives after a lobby has loaded is shown as a banner above the cards
            // with text appended, so "Timeout" is shown as "Timeout. Retrying...".
            val status = state.error
            if (status != null) {
                item {
                    Text(
                        "$status. Retrying...",
                        modifier = Modifier.fillMaxWidth()
                            .background(GameColors.bad.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            item { NowCard(lobby, state.secondsLeft, onPlay) }
            // The last-round card is only added when the lobby carries a summary.
            lobby.lastRound?.let { r -> item { LastRoundCard(r, myId) } }
            item { TodayCard(lobby, myId, onLeaderboard) }
            item { StatsCard(onStats, onHistory) }
            item { OfflineCard(onOffline) }
            item { HowToPlayCard(lobby.bonusPoints) }
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

/**
 * Shared rounded container for every card. Its content runs in ColumnScope, which is what lets
 * TodayCard use Modifier.align.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) { content() }
}

/**
 * Emits a title and a spacer as siblings inside the caller's column, not as a wrapped group.
 */
@Composable
private fun CardTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
}

/**
 * secondsLeft means time left in the round while one is playing, and time until the next board
 * otherwise.
 */
@Composable
private fun NowCard(lobby: Lobby, secondsLeft: Int, onPlay: () -> Unit) {
    Card {
        if (lobby.isPlaying) {
            Text("Round in progress", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // The if expression is the right-hand operand of the +, so a count of 1 gives "player"
            // and any other count gives "players".
            Text(
                "${formatSeconds(secondsLeft)} left · ${lobby.playersInRound} " +
                    if (lobby.playersInRound == 1) "player" else "players",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text("Scores are up", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text("Next board in ${formatSeconds(secondsLeft)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Picks the board the button leads to: the current kind during a round, otherwise
        // nextKind. This keeps the label and description in step with the button.
        val kind = if (lobby.isPlaying) lobby.kind else lobby.nextKind
        Spacer(Modifier.height(8.dp))
        Text(
            (if (lobby.isPlaying) "" else "Next: ") + BoardKind.label(kind),
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            BoardKind.description(kind),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(16.dp))
        // The label changes with the round state, but both labels call the same onPlay.
        Button(onClick = onPlay, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(
                if (lobby.isPlaying) "Join this round" else "Play the next board",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun LastRoundCard(r: RoundSummary, myId: Long) {
    Card {
        CardTitle("Last round")
        r.top.forEach { e ->
            val rank = 1 + r.top.count { it.score > e.score }
            PlayerRow(rank, e, isMe = e.playerId == myId)
            Spacer(Modifier.height(4.dp))
        }
        val me = r.me
        // If the player has a result but is not in the top list, their own row is added below it,
        // using myRank or 0 when no rank is given. If they are already in the list, no second row
        // is added.
        if (me != null && r.top.none { it.playerId == myId }) {
            PlayerRow(r.myRank ?: 0, me, isMe = true)
        }
        // Summary line, for example "3 players · 120 words on the board".
        Text(
            "${r.playerCount} " + (if (r.playerCount == 1) "player" else "players") +
                " · ${r.totalWords} words on the board",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun TodayCard(lobby: Lobby, myId: Long, onLeaderboard: () -> Unit) {
    Card {
        CardTitle("Today")

        val entries = lobby.today.entries
        // With no entries, the message shows and the loop below draws nothing. The player's own
        // row can still follow if meToday is set.
        if (entries.isEmpty()) {
            Text("Nobody has scored yet today. Be the first!", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        entries.forEach { e ->
            val rank = 1 + entries.count { it.totalScore > e.totalScore }
            LeaderboardRow(rank, e, isMe = e.playerId == myId)
            Spacer(Modifier.height(4.dp))
        }
        val meToday = lobby.meToday
        // Appends the player's day total only when they are not already listed, with myRankToday
        // falling back to 0.
        if (meToday != null && entries.none { it.playerId == myId }) {
            LeaderboardRow(lobby.myRankToday ?: 0, meToday, isMe = true)
        }

        // align is available here because Card runs its content in ColumnScope.
        TextButton(onClick = onLeaderboard, modifier = Modifier.align(Alignment.End)) {
            Text("All-time leaderboard")
        }
    }
}

/**
 * One standings row, highlighted with GameColors.me for the current player. The rank column has a
 * fixed 40dp width and the middle column is weighted to take the remaining space. A long name is
 * cut off with an ellipsis instead of pushing the score off the row.
 */
@Composable
fun LeaderboardRow(rank: Int, e: LeaderboardEntry, isMe: Boolean) {
    val bg = if (isMe) GameColors.me else MaterialTheme.colorScheme.surfaceContainerHigh
    Row(
        Modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("#$rank", modifier = Modifier.width(40.dp), fontWeight = FontWeight.Bold)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                e.name + if (isMe) " (you)" else "",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The best-word line is drawn only when bestWord is non-null. The word is uppercased
            // for display, so "quartz" scoring 30 shows as "QUARTZ (30)".
            e.bestWord?.let {
                Text(
                    "Best word: ${it.uppercase()} (${e.bestWordPoints})",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Uses singular "round" only when roundsPlayed is exactly 1.
            Text(
                "${e.roundsPlayed} " + (if (e.roundsPlayed == 1) "round" else "rounds") +
                    " · best round ${e.bestRound}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The total score sits in its own box at the end of the row, after the weighted column.
        Box(contentAlignment = Alignment.CenterEnd) {
            Text(
                e.totalScore.toString(),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun StatsCard(onStats: () -> Unit, onHistory: () -> Unit) {
    Card {
        CardTitle("Your stats")
        Text(
            "Words and points so far, your best word and best board, how your scores are going, and every round you've played.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        // Both buttons use weight(1f), so they split the row width equally whatever their label
        // lengths.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onStats, modifier = Modifier.weight(1f)) {
                Text("Stats")
            }
            OutlinedButton(onClick = onHistory, modifier = Modifier.weight(1f)) {
                Text("Round history")
            }
        }
    }
}

/**
 * Starts solo play through the same onOffline callback as the error placeholder.
 */
@Composable
private fun OfflineCard(onOffline: () -> Unit) {
    Card {
        CardTitle("Play solo")
        Text(
            "Practise on your own board with any timer, or none. Works without internet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onOffline, modifier = Modifier.fillMaxWidth()) {
            Text("Play offline")
        }
    }
}

/**
 * Rules text. The two bonus values are read from bonusPoints by the FULL_BOARD and
 * FULL_BOARD_TWICE keys, and a missing key is shown as +0. For example, a map holding only
 * FULL_BOARD to 50 shows "+50" and "+0".
 */
@Composable
private fun HowToPlayCard(bonusPoints: Map<String, Int>) {
    Card {
        CardTitle("How to play")
        val bullets = listOf(
            "Everyone plays the same board at the same time. A new board starts every few minutes.",
            "Boards take turns: normal (200+ words), rich (300+), loaded (450+), super word, which hides a word of 12 or more letters, and high-scoring, with fewer words worth more each.",
            "Swipe across neighbouring letters (diagonals count) to make words of 3 or more letters.",
            "Every word you find scores, even if others found it too. Rare letters and long words score more.",
            "Use every tile on the board in your words for +${bonusPoints[FULL_BOARD] ?: 0}, and every tile twice for another +${bonusPoints[FULL_BOARD_TWICE] ?: 0}. Dots on the tiles show your progress, and tapping a bonus box marks the tiles it still needs.",
        )
        // Each bullet, including the last, is followed by a 6dp spacer.
        bullets.forEach { b ->
            Text("•  $b", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
        }
    }
}
