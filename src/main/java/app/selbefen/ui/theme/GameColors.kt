package app.selbefen.ui.theme

import androidx.compose.ui.graphics.Color

/** Game-specific colours that don't fit Material 3's stock slots. */
object GameColors {
    val Ink = Color(0xFF12141C)              // page background
    val tile = Color(0xFFF3E9D2)             // tile face
    val tileText = Color(0xFF1E1B16)
    val tileSelected = Color(0xFFFF9F1A)     // applied to a selected tile
    val tileGood = Color(0xFF5ED696)
    val tileWarn = Color(0xFFFFD84D)
    val tileBad = Color(0xFFFF6B5E)
    val tileUnused = Color(0xFFF59B92)
    val tileUsedOnce = Color(0xFF9FC6F7)
    /**
     * Alpha 0x73 is about 45% opacity, so tiles beneath the path show through.
     */
    val pathOnTiles = Color(0x735A3300)      // drawn on the grid

    val highlight = Color(0xFF5CC8B0)
    val good = Color(0xFF4CC38A)
    val warn = Color(0xFFF2C14E)
    val bad = Color(0xFFF0605D)
    /**
     * Alpha 0x33 is 20% opacity, a faint tint over what lies beneath.
     */
    val me = Color(0x33F2A541)

    val coverageDot = Color(0xFF2E9E6B)
}
