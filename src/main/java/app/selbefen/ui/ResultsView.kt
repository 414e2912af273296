/*
 * Shows the end-of-round screen: a header with the countdown to the next board, then either a
 * spinner with a status message or the full results. Results are drawn only when their roundId
 * matches the state's current round, so results from an earlier round never appear. ResultsBody
 * keeps two pieces of interaction state, a tapped tile and a selected word. Together they drive
 * the path traced on the board, the detail panel beside it and the filtered word list below.
 * Passing a SoloSummary replaces the player list and the per-word found counts with found/missed
 * notes and personal-best text.
 */
package app.selbefen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selbefen.data.BoardKind
import app.selbefen.data.ResultPlayer
import app.selbefen.data.ResultWord
import app.selbefen.data.RoundResults
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.FULL_BOARD_TWICE
import app.selbefen.game.GameUiState
import app.selbefen.game.LengthBucket
import app.selbefen.game.RoundStats
import app.selbefen.game.bonusLabel
import app.selbefen.game.tileLabel
import app.selbefen.game.traceThrough
import app.selbefen.ui.theme.GameColors

@Composable
fun ResultsView(state: GameUiState, myId: Long) {
  Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text("Round results", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The subtitle uses the same roundId check as the body below, so the header and the body
        // always agree on whether results are shown.
        state.results?.takeIf { it.roundId == state.roundId }?.let {
          Text(BoardKind.label(it.kind), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
      // The countdown sits in the header row, which is drawn before the results check, so it shows
      // in both the loading state and the loaded state.
      Text(
        "Next board in ${formatSeconds(state.nextBoardIn)}",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
      )
    }

    val results = state.results?.takeIf { it.roundId == state.roundId }
    // Results that are missing or belong to another round count as not ready. A set resultsError
    // replaces the default message, but the spinner stays on screen either way.
    if (results == null) {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(12.dp))
        Text(state.resultsError ?: "Adding up scores...")
      }
      // Leaving the Column's content lambda here keeps ResultsBody from being composed while
      // nothing matching is available.
      return@Column
    }
    ResultsBody(results, myId)
  }
}

/**
 * With solo null the body works in multiplayer mode: a players section, found counts per word and
 * "Found by" names. With a summary it shows found/missed notes and the solo stats instead.
 */
@Composable
fun ResultsBody(results: RoundResults, myId: Long, solo: SoloSummary? = null) {
  // Maps playerId to name for the "Found by" line. Ids without an entry are shown as "?".
  val names = remember(results) { results.players.associate { it.playerId to it.name } }
  // A player's rank is one more than the number of players with a higher score, so ties share a place.
  val ranks = remember(results) {
    // Ranks are computed with a nested count, so the list index matches results.players. For
    // example, scores 30, 20, 20, 10 give ranks 1, 2, 2, 4.
    results.players.map { p -> 1 + results.players.count { it.score > p.score } }
  }
  // A value of -1 means the viewer is not among the players. Every later read of
  // results.players[myIndex] is guarded by myIndex >= 0.
  val myIndex = results.players.indexOfFirst { it.playerId == myId }

  // Saved across configuration changes. Unlike the selection and the tile, it has no roundId key,
  // so the chosen filter carries over to the next round's results.
  var filter by rememberSaveable { mutableStateOf(WordFilter.All) }

  // Keyed on roundId, so a new round starts with no word selected.
  var selected by remember(results.roundId) { mutableStateOf<ResultWord?>(null) }
  // Index into results.board of the tapped tile, or null when no letter is tapped.
  var tile by remember(results.roundId) { mutableStateOf<Int?>(null) }
  // Every word that can be traced through the tapped tile, mapped to its path through that tile.
  val throughTile = remember(results, tile) {
    // A null tile makes throughTile null, which the panel and the list both read as "no letter
    // filter".
    val t = tile ?: return@remember null
    // Words that traceThrough cannot route through the tile are dropped. The map is keyed by word
    // text, so if a word appeared twice its last path would win.
    results.words
      .mapNotNull { w -> traceThrough(results.board, w.word, t)?.let { w.word to it } }
      .toMap()
  }
  // Sets the order of precedence for what the board shows. A selected word uses its path through
  // the tapped tile if there is one, otherwise its own stored path. With no word selected, the
  // tapped tile alone is shown, and with neither nothing is highlighted. For example, with tile 5
  // tapped and no word selected the path is [5].
  val tracePath = selected?.let { throughTile?.get(it.word) ?: it.path } ?: tile?.let { listOf(it) } ?: emptyList()
  // A solo summary's super word takes precedence over the one in the results.
  val superWord = solo?.superWord ?: results.superWord

  Row(modifier = Modifier.fillMaxWidth()) {
    BoardView(
      results.board,
      Modifier.width(150.dp).testTag("results-board"),
      false,
      tracePath,
      focusTile = tile,
      onTileTap = { i ->
        if (tile == i) {
          tile = null
        } else {
          tile = i
          // Drop the selected word when it cannot pass through the newly tapped tile.
          if (selected != null && traceThrough(results.board, selected!!.word, i) == null) {
            selected = null
          }
        }
      },
    )
    Spacer(Modifier.width(12.dp))
    // The panel is fixed at the board's 150dp height, so switching between its modes does not move
    // the list below.
    Column(modifier = Modifier.weight(1f).height(150.dp), verticalArrangement = Arrangement.Center) {
      // Local copies let the branches below smart-cast. The delegated state vars cannot be
      // smart-cast.
      val sel = selected
      val t = tile
      // The branch order sets the panel's priority: a selected word, then a tapped tile, then the
      // solo summary, then the default standings.
      when {
        sel != null -> {
          Text(sel.word.uppercase(), fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text("${sel.points} points", color = MaterialTheme.colorScheme.primary)
          Spacer(Modifier.height(4.dp))
          val who = when {
            // Solo wording only covers the viewer. In multiplayer the finders are listed, with the
            // viewer shown as "you".
            solo != null -> if (sel.foundBy.contains(myId)) "You found this one" else "You missed this one"
            sel.foundBy.isEmpty() -> "Nobody found this one"
            else -> "Found by " + sel.foundBy.joinToString { if (it == myId) "you" else names[it] ?: "?" }
          }
          Text(who, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        t != null && throughTile != null -> {
          val words = throughTile
          Text("Letter ${tileLabel(results.board[t])}", fontSize = 24.sp, fontWeight = FontWeight.Bold)
          Text(
            "${words.size} ${if (words.size == 1) "word uses" else "words use"} this tile",
            color = MaterialTheme.colorScheme.primary,
          )
          Spacer(Modifier.height(4.dp))
          // Counts only the viewer's finds among the words that pass through the tapped tile.
          val mine = results.words.count { it.word in words && it.foundBy.contains(myId) }
          Text(
            "You found $mine of them. Tap a word to trace it, or the letter again to clear.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // The solo summary needs the viewer's own row. Without it the panel falls through to the
        // "didn't play" text.
        solo != null && myIndex >= 0 -> {
          SoloSummaryText(results, results.players[myIndex], solo)
        }
        else -> {
          if (myIndex >= 0) {
            val p = results.players[myIndex]
            // ranks and players share index order, so ranks[myIndex] is the viewer's place, ties
            // included.
            Text("You placed #${ranks[myIndex]} of ${results.players.size}", fontWeight = FontWeight.Bold)
            Text("${p.score} points · ${p.wordCount} of ${results.totalWords} words", style = MaterialTheme.typography.bodySmall)
            if (p.bonuses.isNotEmpty()) {
              Text("Includes ${bonusText(p)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // The super word gets a check mark when it appears in the viewer's own word list.
            superWord?.let { SuperWordLine(it, p.words.contains(it)) }
          } else {
            Text("You didn't play this round", fontWeight = FontWeight.Bold)
            Text("${results.totalWords} words were on the board", style = MaterialTheme.typography.bodySmall)
          }
          Spacer(Modifier.height(6.dp))
          Text("Tap a word to see it on the board, or a letter to see every word that uses it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    }
  }

  // The found/missed filter is applied first and the tile narrowing second. For example, Mine with
  // tile 3 tapped leaves only the viewer's words that pass through tile 3.
  val words = run {
    val base = when (filter) {
      WordFilter.All -> results.words
      WordFilter.Mine -> results.words.filter { it.foundBy.contains(myId) }
      WordFilter.Missed -> results.words.filter { !it.foundBy.contains(myId) }
    }
    // A tapped letter narrows the list to the words the tile actually uses.
    throughTile?.let { through -> base.filter { it.word in through } } ?: base
  }

  LazyColumn(
    modifier = Modifier.fillMaxSize().padding(top = 12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // The personal summary card is hidden while a letter is tapped and when the viewer found no
    // words.
    if (myIndex >= 0 && results.players[myIndex].wordCount > 0 && tile == null) {
      item { YourRound(results, results.players[myIndex], myId) }
    }
    // The players section appears only in multiplayer. Players are listed in results order, not
    // sorted by rank.
    if (solo == null) {
      item { SectionTitle("Players") }
      if (results.players.isEmpty()) item { Text("No players yet") }
      items(results.players.size) { i ->
        PlayerRow(ranks[i], results.players[i], results.players[i].playerId == myId)
      }
      item { Spacer(Modifier.height(8.dp)) }
    }
    item {
      val t = tile
      if (t == null) {
        SectionTitle("Words on this board (${results.totalWords} · ${results.totalPoints} pts)")
      } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
          SectionTitle("Words using ${tileLabel(results.board[t])} (${throughTile?.size ?: 0})")
          Spacer(Modifier.weight(1f))
          // Clear has the same effect as tapping the tile again.
          TextButton(onClick = { tile = null }) { Text("Clear") }
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per WordFilter entry. The saved filter value highlights the active chip.
        WordFilter.entries.forEach { f ->
          FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(f.label) })
        }
      }
    }

    // Words are used as item keys so rows keep their identity when the filter changes. LazyColumn
    // requires unique keys, so each word text may appear only once in the list.
    items(words.size, key = { index -> words[index].word }) { index ->
      val word = words[index]
      WordRow(
        word = word,
        selected = word.word == (selected?.word),
        mine = word.foundBy.contains(myId),
        playerCount = if (solo != null) 0 else results.players.size,
        onClick = {
          selected = if (selected?.word == word.word) null else word
        },
        note = solo?.let { if (word.foundBy.contains(myId)) "found" else "missed" },
      )
    }

    item {
      Text(
        "Tap a word to trace it",
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

/** Solo end-of-game numbers beside the board. */
@Composable
private fun SoloSummaryText(results: RoundResults, p: ResultPlayer, summary: SoloSummary) {
  // Integer division truncates the share. For example, 7 of 30 words gives 23%. With no words on
  // the board it shows 0 rather than dividing by zero.
  val pct = if (results.totalWords > 0) p.wordCount * 100 / results.totalWords else 0
  Text("${p.score} points", fontSize = 24.sp, fontWeight = FontWeight.Bold)
  Text("${p.wordCount} of ${results.totalWords} words ($pct%)", style = MaterialTheme.typography.bodySmall)
  if (p.bonuses.isNotEmpty()) {
    Text("Includes ${bonusText(p)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
  }
  Spacer(Modifier.height(4.dp))
  // A new best replaces the "Your best" line. When neither newBest nor best is set, nothing is
  // shown here.
  if (summary.newBest) {
    Text("New personal best!", color = GameColors.good, fontWeight = FontWeight.Bold)
  } else {
    summary.best?.let {
      Text("Your best: $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }
  Spacer(Modifier.height(4.dp))
  // SuperWordLine returns Unit, so the hint text after the elvis is shown only when the summary
  // has no super word.
  summary.superWord?.let { SuperWordLine(it, p.words.contains(it)) }
    ?: Text("Tap a word or a letter to explore the board", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun SuperWordLine(word: String, found: Boolean) {
  Text(
    "Super word: " + word.uppercase() + (if (found) " ✓" else ""),
    style = MaterialTheme.typography.bodySmall,
    color = if (found) GameColors.good else MaterialTheme.colorScheme.onSurface,
    fontWeight = FontWeight.Bold,
    maxLines = 2,
  )
  // The hint points to the word list, where selecting the super word traces it on the board.
  if (!found) {
    Text(
      "Tap it below to see where it was",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/** The player's own round at a glance: per-word points, best and longest words, and which lengths they found. */
@Composable
private fun YourRound(results: RoundResults, me: ResultPlayer, myId: Long) {
  // The stats are recomputed only when the results or the viewer's row change.
  val stats = remember(results, me) { RoundStats.of(results, me, myId) }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(bottom = 8.dp)
      .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(12.dp))
      .padding(12.dp)
      .testTag("your-round"),
  ) {
    Text("Your round", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
      MiniStat("Points per word", formatOne(stats.pointsPerWord), Modifier.weight(1f))
      MiniStat("Average length", formatOne(stats.averageLength), Modifier.weight(1f))
      MiniStat("Found", "${stats.sharePercent}%", Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    stats.best?.let { DetailLine("Best word", "${it.first.uppercase()} · ${it.second} pts") }
    stats.longest?.let { DetailLine("Longest word", "${it.uppercase()} · ${it.length} letters") }
    Spacer(Modifier.height(8.dp))
    Text("Words by length", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(4.dp))
    // One bar per length bucket, in the order RoundStats returns them.
    stats.byLength.forEach { LengthBar(it) }
  }
}

@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier) {
  Column(
    modifier = modifier
      .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(8.dp))
      .padding(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
  }
}

@Composable
private fun DetailLine(label: String, value: String) {
  Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
    Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(110.dp))
    Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}

@Composable
private fun LengthBar(row: LengthBucket) {
  Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(row.label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(72.dp))
    Box(
      modifier = Modifier
        .weight(1f)
        .height(10.dp)
        .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(5.dp)),
    ) {
      // Fill fraction is found / onBoard. For example, 3 of 4 fills 0.75 of the track, and a
      // bucket with nothing on the board gets 0 instead of a division by zero.
      val f = if (row.onBoard == 0) 0f else row.found.toFloat() / row.onBoard
      // At zero the fill is skipped entirely, so no sliver of the rounded bar is drawn.
      if (f > 0f) {
        Box(
          modifier = Modifier
            .fillMaxWidth(f)
            .height(10.dp)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(5.dp)),
        )
      }
    }
    Text(
      "${row.found} / ${row.onBoard}",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.width(64.dp).padding(start = 8.dp),
    )
  }
}

/**
 * Rounds to one decimal using the default locale, so the decimal separator follows the device. For
 * example, 4.0 becomes "4.0".
 */
internal fun formatOne(x: Double): String = "%.1f".format(x)

@Composable
internal fun SectionTitle(text: String) {
  Text(
    text,
    style = MaterialTheme.typography.titleSmall,
    modifier = Modifier.padding(vertical = 4.dp),
  )
}

/**
 * The viewer's row uses the "me" background colour. The rank comes from the caller, so tied
 * players show the same number.
 */
@Composable
fun PlayerRow(rank: Int, player: ResultPlayer, isMe: Boolean) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        if (isMe) GameColors.me else MaterialTheme.colorScheme.surfaceContainer,
        RoundedCornerShape(8.dp),
      )
      .padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("#$rank", fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(player.name + if (isMe) " (you)" else "", maxLines = 1, overflow = TextOverflow.Ellipsis)
      player.bestWord?.let {
        Text(
          "Best: ${it.uppercase()} (${player.bestPoints})",
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      if (player.bonuses.isNotEmpty()) {
        Text(
          bonusText(player),
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.primary,
        )
      }
    }
    Text("${player.wordCount} words", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Box(modifier = Modifier.width(64.dp), contentAlignment = Alignment.CenterEnd) {
      Text("${player.score}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
  }
}

/**
 * Callers only use this when bonuses is non-empty. full_board_twice wins if present; any other
 * non-empty set is labelled with the full_board text. The points shown are the player's total
 * bonusPoints.
 */
fun bonusText(player: ResultPlayer): String {
  val key = if (FULL_BOARD_TWICE in player.bonuses) FULL_BOARD_TWICE else FULL_BOARD
  return "★ ${bonusLabel(key)} +${player.bonusPoints}"
}

@Composable
internal fun WordRow(
  word: ResultWord,
  mine: Boolean,
  playerCount: Int,
  selected: Boolean,
  onClick: () -> Unit,
  note: String? = null,
) {
  // Words nobody found are drawn at half opacity.
  val nobody = word.foundBy.isEmpty()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(
        if (selected) GameColors.highlight.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceContainer,
        RoundedCornerShape(8.dp),
      )
      .clickable(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 8.dp)
      .alpha(if (nobody) 0.5f else 1f),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The empty string still takes the 24dp column, so the words line up whether or not they carry
    // a check.
    Text(if (mine) "✓" else "", color = GameColors.good, fontWeight = FontWeight.Bold, modifier = Modifier.width(24.dp))
    Text(word.word.uppercase(), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    Text(
      note ?: when {
        playerCount == 0 -> ""
        nobody -> "nobody"
        playerCount > 0 -> "${word.foundBy.size}/$playerCount found"
        else -> ""
      },
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.CenterEnd) {
      Text("${word.points}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
  }
}
