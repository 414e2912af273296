package app.selbefen.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import app.selbefen.game.BOARD_SIZE
import app.selbefen.game.TracedSwipe
import app.selbefen.game.tileLabel
import app.selbefen.ui.theme.GameColors

/**
 * The 4×4 board.
 *
 * The tiles are laid out as a Column of Rows; the path line is drawn by a
 * Canvas stacked on the same square (same size, so same cell geometry), and
 * touches are read from the whole board and mapped to cells, so a tap over
 * the gap between tiles still reports a tile.
 *
 * ## Two touch modes
 *
 * An [interactive] board reads swipes and reports them through
 * [onPathChange] and [onSwipeEnd]. A non-interactive board reads only taps,
 * and only when [onTileTap] is set.
 */
@Composable
fun BoardView(
    board: List<String>,
    modifier: Modifier = Modifier,
    /** Accept swipe input for building traces; when false, only [onTileTap] taps are read. */
    interactive: Boolean = true,
    /** Locked trace to display when not actively tracing (for viewing words). */
    highlight: List<Int> = emptyList(),
    /** Per-tile coverage count, shown as up to two corner dots. */
    coverage: List<Int> = emptyList(),
    /** Tile to outline with a focus ring; null hides it. */
    focusTile: Int? = null,
    /** Score value per tile string, drawn small in the corner when set. */
    tileValues: Map<String, Int> = emptyMap(),
    /**
     * The board's display orientation as a quarter-turn count. Rotation is
     * cosmetic only: tile content counter-rotates so it stays upright.
     */
    quarterTurns: Int = 0,
    /** Tile inset as a fraction of a cell. */
    tileGap: Float = 0.07f,
    /**
     * Draw a thinner selection line in the on-tiles colour above the tile
     * fills, instead of the regular line beneath them.
     */
    lineOnTop: Boolean = false,
    /** A finished word to flash across its tiles. */
    flash: BoardFlash? = null,
    /** Per-tile marks: a fill colour and a description for screen readers. */
    marks: Map<Int, TileMark> = emptyMap(),
    /** When set and the board isn't interactive, a tile tap calls this with the tile index. */
    onTileTap: ((Int) -> Unit)? = null,
    /** Called whenever the swipe path changes. */
    onPathChange: (List<Int>) -> Unit = {},
    /** Called when a swipe ends; the gesture's full record, for classification. */
    onSwipeEnd: (TracedSwipe) -> Unit = {},
) {
    // Keyed on board, so a new board starts with an empty trace instead of carrying indices over
    // from the old one.
    val path = remember(board) { mutableStateOf<List<Int>>(emptyList()) }
    val haptic = LocalHapticFeedback.current
    // Latest callbacks, read by the long-lived pointer-input handlers.
    val curOnPathChange = rememberUpdatedState(onPathChange)
    val curOnSwipeEnd = rememberUpdatedState(onSwipeEnd)
    val curOnTileTap = rememberUpdatedState(onTileTap)

    // Display orientation as a turn: the board stays a square in any
    // orientation, so rotating content inside it cannot change the cell
    // geometry. Per-tile content counter-rotates so it stays upright — see
    // the cells below.
    val rotation by animateFloatAsState(quarterTurns * 90f, label = "board rotation")

    // One-shot flash of a finished word: 1f holds, then fades to 0f.
    // Tied to the flash id so each new word triggers its own animation.
    val burst = remember { Animatable(0f) }
    // If the flash becomes null, the effect is cancelled and burst may keep a partial value. The
    // tile colour check below also requires flash != null, so that leftover value is ignored.
    LaunchedEffect(flash?.id) {
        if (flash == null || flash.path.isEmpty()) return@LaunchedEffect
        // Snapping to 1f first restarts a new word's flash at full strength even if the previous
        // flash is still fading. The flash holds for 300 ms and then fades over 600 ms, so it
        // lasts 900 ms in total.
        burst.snapTo(1f)
        burst.animateTo(0f, tween(durationMillis = 600, delayMillis = 300))
    }

    // A trace in progress always wins; the locked highlight shows only while no swipe path exists.
    val displayed = if (path.value.isNotEmpty()) path.value else highlight
    // The highlight colour is used only on a non-interactive board showing its locked trace. Every
    // live swipe uses the selected colour.
    val lineColor = if (path.value.isEmpty() && !interactive) GameColors.highlight else GameColors.tileSelected

    // Taps (non-interactive board): the touch position is mapped to the
    // nearest cell.
    val tapTiles = if (!interactive && onTileTap != null) {
        // The handler restarts only when the board changes. Callbacks are read through their
        // updated states, so they need not be keys.
        Modifier.pointerInput(board) {
            detectTapGestures { pos ->
                val cellSize = size.width / BOARD_SIZE.toFloat()
                // Clamping keeps a touch on the far edge inside the grid. With a 400 px board the
                // cell is 100 px, and x = 400 gives 4, which is clamped to column 3.
                val col = (pos.x / cellSize).toInt().coerceIn(0, BOARD_SIZE - 1)
                val row = (pos.y / cellSize).toInt().coerceIn(0, BOARD_SIZE - 1)
                // Indices are row-major: row 2, column 1 is tile 9.
                curOnTileTap.value?.invoke(row * BOARD_SIZE + col)
            }
        }
    } else Modifier

    // Swipes. The handlers read the callbacks through their updated states
    // so they always see the latest composition's callback.
    val swipeBoard = Modifier
        // Keep system edge gestures from taking over swipes on the board.
        .systemGestureExclusion()
        .pointerInput(board) {
        // The width is read as each swipe starts, so a resized board maps touches to its new size.
        awaitPointerEventScope {
            swipeInputLoop({ size.width.toFloat() }, haptic, path, curOnPathChange, curOnSwipeEnd)
        }
    }
    // An interactive board never reads taps, even when onTileTap is set.
    val gestures = if (interactive) swipeBoard else tapTiles

    // The square aspect ratio makes maxWidth / 4 both the cell width and the cell height. Both the
    // Canvas and the tile grid rely on this.
    BoxWithConstraints(modifier = modifier.aspectRatio(1f)) {
        val cellSize = maxWidth / BOARD_SIZE
        val tileInset = cellSize * tileGap
        // The label is 42% of a cell: an 80 dp cell gives 33.6 sp.
        val labelSize = (cellSize.value * 0.42f).sp
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = rotation }
                .then(gestures),
        ) {
            // Unless lineOnTop, the line is drawn beneath the tiles.
            if (!lineOnTop) {
                PathLine(
                    path = displayed,
                    color = lineColor,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The grid fills the same square as the path Canvas, so tile centres line up with the
            // line's points.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                for (row in 0 until BOARD_SIZE) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 0 until BOARD_SIZE) {
                            val i = row * BOARD_SIZE + col
                            // Tile i sits at row i / 4, column i % 4, matching the index the tap
                            // and swipe handlers report.
                            val isOn = displayed.contains(i)
                            // Flash: the finished word's tiles lift toward
                            // the flash color, fading with the animation.
                            val mark = marks[i]
                            val baseFill = mark?.color ?: GameColors.tile
                            val tileColor = when {
                                // Traced tiles take the line colour.
                                isOn -> lineColor
                                // Flashing applies only while the animation is above zero. At
                                // burst 1f the tile is fully the flash colour, and at 0.5f it is
                                // halfway from its resting fill.
                                flash != null && burst.value > 0f &&
                                    flash.path.contains(i) ->
                                    lerp(baseFill, flash.color, burst.value)
                                // A mark overrides the tile's resting fill —
                                // but traced tiles and word flashes above win.
                                else -> baseFill
                            }
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxSize()
                                    .padding(tileInset)
                                    .graphicsLayer { rotationZ = -rotation }
                                    .background(tileColor, RoundedCornerShape(18))
                                    // stateDescription, not contentDescription:
                                    // the tile's label already names its
                                    // letter, so overwriting the description
                                    // would drop it.
                                    .then(
                                        if (mark != null) {
                                            Modifier.semantics {
                                                // This is set only for marked tiles; unmarked tiles
                                                // expose just their label.
                                                stateDescription = mark.description
                                            }
                                        } else Modifier,
                                    )
                                    // Focus ring; a border leaves the tile
                                    // geometry untouched.
                                    .then(
                                        if (i == focusTile) {
                                            Modifier.border(
                                                cellSize * 0.06f,
                                                GameColors.tileSelected,
                                                RoundedCornerShape(18),
                                            )
                                        } else Modifier,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A board shorter than 16 entries leaves the remaining tiles blank
                                // instead of throwing.
                                Text(
                                    text = board.getOrNull(i)?.let { tileLabel(it) } ?: "",
                                    color = GameColors.tileText,
                                    fontSize = labelSize,
                                    fontWeight = FontWeight.Bold,
                                )
                                // A value is drawn only when the tile exists and its string has an
                                // entry in tileValues.
                                board.getOrNull(i)?.let { tileValues[it] }?.let { value ->
                                    Text(
                                        text = value.toString(),
                                        modifier = Modifier
                                            .align(Alignment.BottomEnd)
                                            .padding(
                                                end = cellSize * 0.08f,
                                                bottom = cellSize * 0.04f,
                                            ),
                                        color = GameColors.tileText.copy(alpha = 0.6f),
                                        fontSize = (cellSize.value * 0.17f).sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                // Missing coverage entries count as zero, which draws no dots.
                                CoverageDots(
                                    count = coverage.getOrElse(i) { 0 },
                                    size = cellSize * 0.09f,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(cellSize * 0.07f),
                                )
                            }
                        }
                    }
                }
            }
            if (lineOnTop) {
                // The pass on top uses its own colour and a 0.12 cell width, thinner than the 0.2
                // default used beneath the tiles.
                PathLine(
                    path = displayed,
                    color = GameColors.pathOnTiles,
                    modifier = Modifier.fillMaxSize(),
                    widthFraction = 0.12f,
                )
            }
        }
    }
}

/**
 * Corner dots for a tile's coverage count, at most two; nothing shows for a
 * count of zero.
 */
@Composable
private fun CoverageDots(count: Int, size: Dp, modifier: Modifier) {
    // Zero and negative counts draw nothing.
    if (count <= 0) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(size * 0.5f),
        verticalAlignment = Alignment.Top,
    ) {
        // Any count above two still shows two dots.
        repeat(minOf(count, 2)) {
            Box(Modifier.size(size).background(GameColors.coverageDot, CircleShape))
        }
    }
}

/**
 * A rounded line through the centres of the given tiles, drawn inside a
 * Canvas. Nothing is drawn for fewer than two tiles.
 */
@Composable
private fun PathLine(
    path: List<Int>,
    color: Color,
    modifier: Modifier,
    widthFraction: Float = 0.2f,
) {
    // A single-tile trace draws no line; that tile is still coloured through isOn.
    if (path.size < 2) return
    Canvas(modifier = modifier) {
        // The cell size is recomputed from the Canvas's own width. This matches the grid because
        // both fill the same square.
        val cellSize = size.width / BOARD_SIZE
        val strokeWidth = cellSize * widthFraction
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val line = Path()
        // Tile 6 is column 2, row 1, so its centre is at (2.5, 1.5) cells.
        fun center(i: Int): Offset = Offset(
            x = (i % BOARD_SIZE + 0.5f) * cellSize,
            y = (i / BOARD_SIZE + 0.5f) * cellSize,
        )
        val first = center(path[0])
        line.moveTo(first.x, first.y)
        // Duplicate indices in the path simply draw back and forth over the same centres.
        for (i in path.drop(1)) {
            val p = center(i)
            line.lineTo(p.x, p.y)
        }
        drawPath(line, color = color, style = stroke)
    }
}
