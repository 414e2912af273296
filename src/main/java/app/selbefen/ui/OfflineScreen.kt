/*
 * Draws the solo game as a Compose screen that follows one OfflineUiState snapshot, which it
 * collects from the view model's state flow. User input goes back through an OfflineActions bundle
 * of view model method references, so the content functions take only state and actions.
 * OfflineContent picks a body by phase: setup, a loading spinner, play or pause, or results. The
 * view model is told when the screen starts and stops, and every back press, system or toolbar,
 * goes through goBack so the result depends on the phase and on whether play is paused.
 */
package app.selbefen.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.selbefen.game.BONUS_POINTS
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.FULL_BOARD_TWICE
import app.selbefen.game.OFFLINE_TIMERS
import app.selbefen.game.OfflinePhase
import app.selbefen.game.OfflineUiState
import app.selbefen.game.OfflineViewModel
import app.selbefen.game.Richness
import app.selbefen.game.SOLO_PLAYER_ID
import app.selbefen.game.timerLabel
import app.selbefen.ui.theme.GameColors

/**
 * Shown on the setup screen when a super word is combined with Loaded richness.
 */
const val SUPER_LOADED_NOTE =
  "With a super word, Loaded boards often fall a little short of 450 words, " +
    "because the hidden word's tiles can't change."

/**
 * The solo game screen: setup, loading, play, pause and results.
 */
@Composable
fun OfflineScreen(vm: OfflineViewModel, onExit: () -> Unit) {
  // Collection only runs while the lifecycle is at least STARTED, and each new snapshot recomposes
  // everything below with that value.
  val state by vm.state.collectAsStateWithLifecycle()

  // Tell the view model when the screen starts and when it stops or leaves.
  LifecycleStartEffect(vm) {
    vm.onScreenStart()
    // The stop callback also runs when the effect leaves composition or the vm key changes, so
    // each onScreenStart is paired with exactly one onScreenStop.
    onStopOrDispose { vm.onScreenStop() }
  }

  // A new bundle is built on each recomposition; the references point at the same view model, so
  // only identity changes.
  val actions =
    OfflineActions(
      exit = onExit,
      chooseTimer = vm::chooseTimer,
      chooseSuperWord = vm::chooseSuperWord,
      chooseRichness = vm::chooseRichness,
      start = vm::startGame,
      swipe = vm::onSwipe,
      pause = vm::pause,
      resume = vm::resume,
      finish = vm::finish,
      quit = vm::quit,
      chooseHighScoring = vm::chooseHighScoring,
    )

  // The handler is enabled, so the system never handles back itself here; the lambda reads the
  // state from the latest recomposition.
  BackHandler { goBack(state, actions) }

  OfflineContent(state, actions)
}

// Back leaves setup, pauses a running game and quits a paused one; on the
// loading or results screen it goes straight to the menu.
private fun goBack(
  state: OfflineUiState,
  actions: OfflineActions,
) {
  // Pressing back twice during play first pauses (paused is false), then quits, because the second
  // press sees paused set to true.
  when (state.phase) {
    OfflinePhase.Setup -> actions.exit()
    OfflinePhase.Loading, OfflinePhase.Results -> actions.quit()
    OfflinePhase.Playing ->
      if (state.paused) {
        actions.quit()
      } else {
        actions.pause()
      }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineContent(
  state: OfflineUiState,
  actions: OfflineActions,
) {
  // Only the top bar's action buttons use this flag.
  val playing = state.phase == OfflinePhase.Playing

  Scaffold(
    topBar = {
      TopAppBar(
        title = {
          Column {
            Text("Offline", fontWeight = FontWeight.Bold)
            // Null entries drop out before joining, so a Normal, plain, not high-scoring game
            // shows only the timer part, and timerSeconds 0 gives "No time limit" instead of a
            // timerLabel.
            val detail =
              listOfNotNull(
                if (state.timerSeconds == 0) "No time limit" else "${timerLabel(state.timerSeconds)} timer",
                state.richness.takeUnless { it == Richness.Normal }?.label,
                "super word".takeIf { state.superWord },
                "high-scoring".takeIf { state.highScoring },
              ).joinToString(" · ")
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
          }
        },
        navigationIcon = {
          IconButton(onClick = { goBack(state, actions) }) {
            // The toolbar arrow shares goBack with the system back button, so both behave the same
            // in every phase.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
          }
        },
        actions = {
          // A game with no time limit only ends when the player finishes it.
          if (playing && !state.paused) {
            // During play Pause is always offered, but Finish only appears for an untimed game;
            // while paused the bar is empty and PausedView offers resume, finish and quit instead.
            if (state.timerSeconds == 0) TextButton(onClick = actions.finish) { Text("Finish") }
            TextButton(onClick = actions.pause) { Text("Pause") }
          }
        },
      )
    },
  ) { padding ->
    Column(Modifier.padding(padding).fillMaxSize()) {
      when (state.phase) {
        OfflinePhase.Setup -> SetupView(state, actions)
        OfflinePhase.Playing ->
          if (state.paused) {
            PausedView(state, actions)
          } else {
            // The playing view gets just the game state and the swipe callback, not the whole UI
            // state.
            PlayingView(state.game, actions.swipe)
          }
        OfflinePhase.Loading ->
          Centered {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            // The message and the extra hint both depend on highScoring, the setting that makes
            // loading slower.
            Text(if (state.highScoring) "Building a high-scoring board..." else "Shuffling a fresh board...")
            if (state.highScoring) {
              Spacer(Modifier.height(4.dp))
              Text(
                "These take a moment longer.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
              )
            }
          }
        OfflinePhase.Results -> OfflineResults(state, actions)
      }
    }
  }
}

/**
 * Stacks its content in a column centered both ways, with 32dp padding; the loading and paused
 * views use it.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
  Column(
    Modifier.fillMaxSize().padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    content()
  }
}

/**
 * None of the controls keep local state: each chip or switch shows a value from state and sends
 * changes through an action, so it only appears changed once the view model publishes a new
 * snapshot.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SetupView(
  state: OfflineUiState,
  actions: OfflineActions,
) {
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
  ) {
    Text("Play solo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(4.dp))
    Text(
      "A fresh board every game, with no internet needed. Scores stay on this " +
        "phone, and the timer pauses whenever you leave the app.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(24.dp))
    Text("Timer", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // One chip per entry in OFFLINE_TIMERS, selected by equality; if timerSeconds is not in that
      // list, no chip shows as selected.
      for (seconds in OFFLINE_TIMERS) {
        FilterChip(
          selected = state.timerSeconds == seconds,
          onClick = { actions.chooseTimer(seconds) },
          label = { Text(timerLabel(seconds)) },
        )
      }
    }

    Spacer(Modifier.height(20.dp))
    Text("Board", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Both chips reflect the one superWord boolean, so exactly one is selected at any time.
      FilterChip(
        selected = !state.superWord,
        onClick = { actions.chooseSuperWord(false) },
        label = { Text("Plain") },
      )
      FilterChip(
        selected = state.superWord,
        onClick = { actions.chooseSuperWord(true) },
        label = { Text("Super word") },
      )
    }
    Text(
      if (state.superWord) {
        "Hides a word of 12 or more letters that snakes through the board. " +
          "You'll see how long it is."
      } else {
        "A regular board, with no hidden word."
      },
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )

    // How many words the board should hold.
    Spacer(Modifier.height(20.dp))
    Text("Words on the board", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Chips follow the declaration order of Richness, and the description below changes with the
      // selected entry.
      for (richness in Richness.entries) {
        FilterChip(
          selected = state.richness == richness,
          onClick = { actions.chooseRichness(richness) },
          label = { Text(richness.label) },
        )
      }
    }
    Text(
      state.richness.description,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    // The hidden word's tiles can't change, so Loaded may fall short here.
    if (state.superWord && state.richness == Richness.Loaded) {
      Spacer(Modifier.height(6.dp))
      // The test tag lets UI tests check that the note appears only for the super word plus Loaded
      // pair.
      Text(
        SUPER_LOADED_NOTE,
        modifier = Modifier.testTag("super-loaded-note"),
        color = GameColors.warn,
        style = MaterialTheme.typography.bodySmall,
      )
    }

    // The whole row toggles high-scoring, not only the switch.
    Spacer(Modifier.height(20.dp))
    // toggleable passes the negated value to chooseHighScoring on each tap, and Role.Switch makes
    // accessibility services announce the row as one switch.
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .toggleable(
            value = state.highScoring,
            role = Role.Switch,
            onValueChange = actions.chooseHighScoring,
          ).testTag("high-scoring"),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f)) {
        Text("High-scoring", style = MaterialTheme.typography.titleSmall)
        Text(
          "After reaching the word count, the board is steered toward long " +
            "words and rare letters, so each word is worth more.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      Spacer(Modifier.width(12.dp))
      // With a null onCheckedChange the switch only shows the value, so a tap on it reaches the
      // row and fires chooseHighScoring once rather than twice.
      Switch(checked = state.highScoring, onCheckedChange = null)
    }

    Spacer(Modifier.height(16.dp))
    // The best score text uses the same settings as the header, but in lowercase and without the
    // word "timer".
    val mode = state.modeLabel()
    Text(
      if (state.best != null) {
        "Your best for $mode: ${state.best}"
      } else {
        "No best score yet for $mode"
      },
      color =
        if (state.best != null) {
          MaterialTheme.colorScheme.primary
        } else {
          MaterialTheme.colorScheme.onSurfaceVariant
        },
      style = MaterialTheme.typography.bodyMedium,
    )

    Spacer(Modifier.height(24.dp))
    // The error text appears below this button only while state.error is non-null.
    Button(onClick = actions.start, modifier = Modifier.fillMaxWidth().height(56.dp)) {
      Text("Start game")
    }
    state.error?.let {
      Spacer(Modifier.height(8.dp))
      Text(it, color = GameColors.bad)
    }

    Spacer(Modifier.height(24.dp))
    // The bonus values are read from BONUS_POINTS at display time, so this text follows any change
    // to those entries.
    Text(
      "Scoring is the same as online: rare letters and long words score more, " +
        "every tile used gets +${BONUS_POINTS[FULL_BOARD]}, and every tile " +
        "twice another +${BONUS_POINTS[FULL_BOARD_TWICE]}.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

/**
 * Builds the same list as the header detail, dropping nulls, so the default settings with
 * timerSeconds 0 give just "no time limit".
 */
private fun OfflineUiState.modeLabel(): String =
  listOfNotNull(
    if (timerSeconds == 0) "no time limit" else timerLabel(timerSeconds),
    richness.takeUnless { it == Richness.Normal }?.label,
    "super word".takeIf { superWord },
    "high-scoring".takeIf { highScoring },
  ).joinToString(" · ")

@Composable
private fun PausedView(
  state: OfflineUiState,
  actions: OfflineActions,
) {
  val game = state.game
  Centered {
    Text("Paused", fontSize = 32.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // A non-null elapsedSeconds takes priority and shows time played; otherwise it shows the time
    // remaining from secondsLeft.
    val time =
      game.elapsedSeconds?.let { "${formatSeconds(it)} played" } ?: "${formatSeconds(game.secondsLeft)} left"
    Text(
      "${game.score} points · ${game.found.size} of ${game.totalWords} words · $time",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(32.dp))
    Button(onClick = actions.resume, modifier = Modifier.fillMaxWidth().height(56.dp)) {
      Text("Resume")
    }
    Spacer(Modifier.height(12.dp))
    // Finishing from pause goes through the same finish action as the top bar's Finish button.
    OutlinedButton(onClick = actions.finish, modifier = Modifier.fillMaxWidth()) {
      Text("Finish game")
    }
    Spacer(Modifier.height(4.dp))
    TextButton(onClick = actions.quit) { Text("Quit to menu") }
  }
}

@Composable
private fun OfflineResults(
  state: OfflineUiState,
  actions: OfflineActions,
) {
  // If the phase is Results but the game has no results yet, the body stays empty and only the top
  // bar shows.
  val results = state.game.results ?: return
  Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "Game over",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.weight(1f),
      )
      TextButton(onClick = actions.quit) { Text("Menu") }
      Spacer(Modifier.width(4.dp))
      // Play again calls the same start action as the setup screen, so it uses the timer and board
      // settings still held in state.
      Button(onClick = actions.start) { Text("Play again") }
    }
    // The solo player's fixed id marks which entries belong to the player, and SoloSummary passes
    // the best score, whether it is new, and the super word answer.
    ResultsBody(
      results = results,
      myId = SOLO_PLAYER_ID,
      solo = SoloSummary(state.best, state.newBest, state.superWordAnswer),
    )
  }
}
