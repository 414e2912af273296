/*
 * Draws the word game's screen from the view model's state: a top bar, then one of three views
 * chosen by the phase (connecting, playing, results). During play, the board reports each traced
 * path, and its letters show on the word line while swiping. A finished swipe goes to the view
 * model's onSwipe. The feedback that comes back flashes the swiped path on the board and shows a
 * message that the word line clears on a timer. PlayingView keeps the traced word, the rotation
 * count and the selected bonus in local state keyed to the round or the board, so a new one resets
 * them. Tapping either bonus box marks the tiles that bonus still needs, computed by missingMarks
 * from per-tile use counts.
 */
package app.selbefen.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Cached
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.selbefen.data.BoardKind
import app.selbefen.data.FoundWord
import app.selbefen.game.Feedback
import app.selbefen.game.FULL_BOARD
import app.selbefen.game.FULL_BOARD_TWICE
import app.selbefen.game.FeedbackKind
import app.selbefen.game.GameUiState
import app.selbefen.game.GameViewModel
import app.selbefen.game.Phase
import app.selbefen.game.TracedSwipe
import app.selbefen.game.bonusLabel
import app.selbefen.game.wordFor
import app.selbefen.ui.theme.GameColors
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(
    vm: GameViewModel,
    myId: Long,
    myName: String,
    serverUrl: String,
    onBack: () -> Unit,
    onOffline: () -> Unit = {},
) {
    // The state is collected only while the lifecycle is at least started, and each new value
    // recomposes the whole screen.
    val state by vm.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Word Grid", fontWeight = FontWeight.Bold)
                        // While connecting the subtitle holds only the player's name; otherwise
                        // the board kind's label joins it, so name N and label L read "N · L".
                        val kind = state.boardKind
                            ?.takeIf { state.phase != Phase.Connecting }
                            ?.let(BoardKind::label)
                        // listOfNotNull drops a missing kind, so a lone name gets no trailing
                        // separator.
                        val subtitle = listOfNotNull(myName, kind).joinToString(" · ")
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // While connecting, the loading panel shows the error itself; later a
            // banner tells the player why the game has stalled.
            val problem = state.connectionError
            if (problem != null && state.phase != Phase.Connecting) ProblemBanner(problem)
            when (state.phase) {
                Phase.Connecting -> ConnectingView(state.connectionError, serverUrl, onOffline)
                // The view model's onSwipe is handed down as the board's end-of-swipe callback, so
                // the screen itself never judges words.
                Phase.Playing -> PlayingView(state, vm::onSwipe)
                Phase.Results -> ResultsView(state, myId)
            }
        }
    }
}

@Composable
private fun ProblemBanner(text: String) {
    // The error text gets ". Retrying..." appended, so an error "Timed out" shows as "Timed out.
    // Retrying...".
    Text(
        "$text. Retrying...",
        modifier = Modifier
            .fillMaxWidth()
            .background(GameColors.bad.copy(alpha = 0.2f))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ConnectingView(error: String?, serverUrl: String, onOffline: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        // With no error a default joining message shows; an error replaces that message and adds
        // the server address and a button that calls onOffline.
        Text(error ?: "Joining the game...", textAlign = TextAlign.Center)
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Server: $serverUrl\nYou can change it in Settings.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(24.dp))
            OutlinedButton(onClick = onOffline) { Text("Play on my own instead") }
        }
    }
}

/**
 * Stacks the stats, the word line, the board, the bonus row, the optional legend and super-word
 * row, and the found list, with the found list taking whatever height is left.
 */
@Composable
fun PlayingView(state: GameUiState, onSwipe: (TracedSwipe) -> Unit) {
    // Key the trace to the round so it does not carry over into the next one.
    var selectedWord by remember(state.roundId) { mutableStateOf("") }
    // Counts presses of the rotate button; reset with each new board.
    var flashTick by remember(state.board) { mutableIntStateOf(0) }
    // The bonus whose missing tiles are marked; tapping it again clears it.
    var bonusFilter by remember(state.board) { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current coverage, so while a bonus stays selected
    // its marks disappear tile by tile as tiles get used.
    val missingMarks = missingMarks(state.coverage, bonusFilter)
    val sidePadding = Modifier.padding(horizontal = 16.dp)
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = sidePadding) { StatsRow(state) }
        // The first entry of the found list is passed as the word line's fallback text for when no
        // trace or message is showing.
        Box(modifier = sidePadding) { WordLine(selectedWord, state.feedback, state.found.firstOrNull()) }
        BoardView(
            state.board,
            modifier = Modifier.fillMaxWidth().testTag("board"),
            flash = state.feedback?.let {
                // No feedback means no flash; otherwise the swiped path is tinted by the feedback
                // kind, and the feedback id travels with it.
                BoardFlash(it.path, flashColor(it.kind), it.id)
            },
            coverage = state.coverage,
            tileValues = state.tileValues,
            quarterTurns = flashTick,
            tileGap = 0.006f,
            lineOnTop = true,
            marks = missingMarks,
            onPathChange = { path -> selectedWord = wordFor(state.board, path) },
            onSwipeEnd = onSwipe,
        )
        // The weight gives this column the height below the board, which the found list then
        // shares out through its own weight.
        Column(modifier = sidePadding.weight(1f)) {
            CoverageRow(
                state = state,
                onRotate = { flashTick++ },
                missingFor = bonusFilter,
                onShowMissing = { key -> bonusFilter = if (bonusFilter == key) null else key },
            )
            // Only while marks are showing.
            if (missingMarks.isNotEmpty()) MissingLegend(bonusFilter == FULL_BOARD_TWICE)
            // Only when the board has a super word.
            state.superWordLength?.let { SuperWordRow(it, state.superWordFound) }
            Spacer(Modifier.height(12.dp))
            // The weight gives the lazy grid a bounded height, so it scrolls inside the remaining
            // space instead of measuring unbounded.
            FoundWords(state.found, state.unsentWords, Modifier.weight(1f))
        }
    }
}

/** Flash color for the path of a swipe, by feedback kind. */
fun flashColor(kind: FeedbackKind): Color = when (kind) {
    // Only a new word flashes as good; repeats and short words share the warning tint, and
    // non-words flash as bad.
    FeedbackKind.New -> GameColors.tileGood
    FeedbackKind.Duplicate, FeedbackKind.TooShort -> GameColors.tileWarn
    FeedbackKind.NotAWord -> GameColors.tileBad
}

/** Which tiles still need [bonus], empty while no bonus is selected. */
fun missingMarks(coverage: List<Int>, bonus: String?): Map<Int, TileMark> {
    // A null bonus returns no marks, which also keeps the legend hidden.
    bonus ?: return emptyMap()
    return buildMap {
        // Coverage holds one use count per tile, by tile index. With [0, 1, 2], FULL_BOARD marks
        // tile 0 only, while FULL_BOARD_TWICE marks tile 0 as unused and tile 1 as used once.
        coverage.forEachIndexed { tile, times ->
            when {
                // Any bonus key other than FULL_BOARD_TWICE marks only unused tiles, since the
                // used-once mark needs an exact match.
                times == 0 -> put(tile, TileMark(GameColors.tileUnused, "not used yet"))
                times == 1 && bonus == FULL_BOARD_TWICE ->
                    put(tile, TileMark(GameColors.tileUsedOnce, "used once"))
            }
        }
    }
}

/** What the marks mean, only drawn while marks are showing. */
@Composable
private fun MissingLegend(twiceSelected: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem(GameColors.tileUnused, "Not used yet")
        // The used-once entry appears only for the twice bonus, matching the only case where
        // missingMarks adds that mark.
        if (twiceSelected) LegendItem(GameColors.tileUsedOnce, "Used once")
    }
}

@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, RoundedCornerShape(3.dp)))
        Spacer(Modifier.size(6.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun StatsRow(state: GameUiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Elapsed time when the state has it, otherwise the time left,
        // turning red in the last ten seconds.
        val elapsed = state.elapsedSeconds
        // Elapsed time, when present, is never shown in red; with no elapsed time and 10 seconds
        // left, the value "0:10" turns red.
        Stat(
            "Time", formatSeconds(elapsed ?: state.secondsLeft),
            if (elapsed == null && state.secondsLeft <= 10)
                GameColors.bad else MaterialTheme.colorScheme.onSurface,
            Modifier.weight(1f),
        )
        Stat("Score", state.score.toString(), MaterialTheme.colorScheme.primary, Modifier.weight(1f))
        // Shows the found count against the board's total, for example "4 / 120".
        Stat("Words", "${state.found.size} / ${state.totalWords}", MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
    }
}

@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CoverageRow(
    state: GameUiState,
    onRotate: () -> Unit,
    missingFor: String? = null,
    onShowMissing: (String) -> Unit = {},
) {
    // Coverage holds one entry per tile, so its size is the tile count both bonus boxes measure
    // against.
    val total = state.coverage.size
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two click lambdas are rebuilt only when onShowMissing changes, so BonusProgress
        // otherwise receives the same instances across recompositions.
        val (dim, dimTwice) = remember(onShowMissing) {
            { onShowMissing(FULL_BOARD) } to
                { onShowMissing(FULL_BOARD_TWICE) }
        }
        // With coverage [0, 1, 2] this box shows 2 / 3 and the twice box 1 / 3; a bonus missing
        // from bonusPoints shows +0.
        BonusProgress(
            "Every tile", state.coverage.count { it >= 1 }, total,
            state.bonusPoints[FULL_BOARD] ?: 0,
            FULL_BOARD in state.bonuses,
            Modifier.weight(1f).testTag("bonus-once"),
            active = missingFor == FULL_BOARD,
            onClick = dim,
        )
        BonusProgress(
            "Every tile twice", state.coverage.count { it >= 2 }, total,
            state.bonusPoints[FULL_BOARD_TWICE] ?: 0,
            FULL_BOARD_TWICE in state.bonuses,
            Modifier.weight(1f).testTag("bonus-twice"),
            active = missingFor == FULL_BOARD_TWICE,
            onClick = dimTwice,
        )
        FilledTonalIconButton(
            onClick = onRotate,
            modifier = Modifier.testTag("rotate"),
        ) {
            Icon(Icons.Rounded.Cached, contentDescription = "Rotate the board")
        }
    }
}


/**
 * An earned bonus swaps its progress for "Done!" and turns green, while its points stay visible
 * either way.
 */
@Composable
private fun BonusProgress(
    label: String,
    done: Int,
    total: Int,
    points: Int,
    earned: Boolean,
    modifier: Modifier,
    active: Boolean = false,
    onClick: () -> Unit = {},
) {
    val shape = RoundedCornerShape(8.dp)
    // The background and border are drawn before the clip, and the click comes after it, so the
    // ripple stays inside the rounded shape; the inner padding comes last so it lies within the
    // clickable area.
    Row(
        modifier = modifier
            .background(
                if (earned) GameColors.good.copy(alpha = 0.2f)
                else MaterialTheme.colorScheme.surfaceContainerHigh,
                shape,
            )
            .then(
                // Selected means the board is showing its missing tiles.
                if (active) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape)
                else Modifier,
            )
            .clip(shape)
            .clickable(onClickLabel = "show the tiles this still needs", onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(
                if (earned) "Done!" else "$done / $total tiles",
                color = if (earned) GameColors.good else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "+$points",
            color = if (earned) GameColors.good else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The super word hidden in the board: its length, or that it has been found. */
@Composable
private fun SuperWordRow(length: Int, found: Boolean) {
    // The background turns green once the super word is found, matching how an earned bonus box
    // looks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(
                if (found) GameColors.good.copy(alpha = 0.2f)
                else MaterialTheme.colorScheme.surfaceContainerHigh,
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "★ Super word",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The length is shown only until the word is found, then the row just reads "Found!".
        Text(
            text = if (found) "Found!" else "$length letters, hiding in the board",
            color = if (found) GameColors.good else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun WordLine(tracing: String, feedback: Feedback?, lastFound: FoundWord? = null) {
    // Feedback goes through a local `shown` so the message clears after a
    // while even when nothing replaces it.
    var shown by remember { mutableStateOf<Feedback?>(null) }
    // Holds the text's horizontal offset in pixels, applied through the offset modifier below.
    val shake = remember { Animatable(0f) }
    // Keyed on the feedback id, so a new id cancels the running shake and delay and starts over,
    // giving each message its full display time.
    LaunchedEffect(feedback?.id) {
        shown = feedback
        // A shake cut short by newer feedback stops mid-way; the text goes back in place first.
        shake.snapTo(0f)
        if (feedback?.kind == FeedbackKind.NotAWord) {
            // Offsets are in pixels and the keyframes end back at 0 after 300 ms, so a finished
            // shake leaves the text in place.
            shake.animateTo(0f, keyframes {
                durationMillis = 300
                -12f at 50
                12f at 100
                -8f at 150
                8f at 200
                -4f at 250
            })
        }
        // Bonus and super-word messages stay longer.
        delay(if (feedback?.bonus == null && feedback?.superWord != true) 1200L else 2500L)
        shown = null
    }

    // Between traces and messages the line shows the latest find.
    val (text, color) = when {
        // An active trace always wins, then a pending message, then the fallback find, then
        // nothing.
        tracing.isNotEmpty() -> tracing.uppercase() to MaterialTheme.colorScheme.onSurface
        shown != null -> {
            // The delegated state property cannot be smart-cast, so the null check above is
            // repeated as a non-null assertion.
            val f = shown!!
            val word = f.word.uppercase()
            when (f.kind) {
                FeedbackKind.New -> "$word  +${f.points}" to GameColors.good
                FeedbackKind.Duplicate -> "$word  already found" to GameColors.warn
                FeedbackKind.TooShort -> "3 letters minimum" to GameColors.warn
                FeedbackKind.NotAWord -> "$word  not a word" to GameColors.bad
            }
        }
        lastFound != null -> "${lastFound.word.uppercase()}  +${lastFound.points}" to GameColors.good
        else -> "" to Color.Unspecified
    }

    // A bonus or the super word gets a second line below the word.
    val celebration = shown?.takeIf { tracing.isEmpty() && it.bonus != null }
    val superWord = shown?.takeIf { tracing.isEmpty() && it.superWord }
    Column(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The word shrinks to 20 sp when a second line shows, so both fit within the fixed 56 dp
        // height.
        Text(
            text,
            modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) },
            color = color,
            fontSize = if (celebration != null || superWord != null) 20.sp else 24.sp,
            fontWeight = FontWeight.Bold,
        )
        when {
            superWord != null -> Text(
                "★ SUPER WORD! ★",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            celebration != null -> Text(
                "${bonusLabel(celebration.bonus!!).uppercase()} BONUS  +${celebration.bonusPoints}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun FoundWords(list: List<FoundWord>, unsent: Int, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // How many found words are still waiting to be sent.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Found", style = MaterialTheme.typography.titleSmall)
            // The warning shows only while at least one found word is still unsent.
            if (unsent > 0) {
                Spacer(Modifier.size(8.dp))
                Text(
                    "($unsent waiting to send)",
                    color = GameColors.warn,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The hint shows above the grid while nothing has been found; the grid is still placed
        // below it.
        if (list.isEmpty()) {
            Text(
                "Swipe across neighbouring letters to make words of 3+ letters.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 100.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys in a lazy grid must be unique, so the list must not hold the same word twice.
            items(list, key = { it.word }) { found ->
                Text(
                    "${found.word}  +${found.points}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** "2:07" from whole seconds. */
fun formatSeconds(total: Int): String = "%d:%02d".format(total / 60, total % 60)
