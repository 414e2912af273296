package app.selbefen.ui.theme

import androidx.compose.ui.graphics.Color

/** Game-specific colours that don't fit Material 3's stock slots. */
object GameColors {
    val Ink = Color(0xFF12141C)              // page background
    val Tile = Color(0xFFF3E9D2)             // tile face
    val TileText = Color(0xFF1E1B16)
    val TileSelected = Color(0xFFFF9F1A)     // applied to a selected tile
    val TileGood = Color(0xFF5ED696)
    val TileWarn = Color(0xFFFFD84D)
    val TileBad = Color(0xFFFF6B5E)
    val TileUnused = Color(0xFFF59B92)
    val TileUsedOnce = Color(0xFF9FC6F7)
    /**
     * Alpha 0x73 is about 45% opacity, so tiles beneath the path show through.
     */
    val PathOnTiles = Color(0x735A3300)      // drawn on the grid

    val Highlight = Color(0xFF5CC8B0)
    val Good = Color(0xFF4CC38A)
    val Warn = Color(0xFFF2C14E)
    val Bad = Color(0xFFF0605D)
    /**
     * Alpha 0x33 is 20% opacity, a faint tint over what lies beneath.
     */
    val Me = Color(0x33F2A541)

    val CoverageDot = Color(0xFF2E9E6B)
}
