package app.selbefen.ui

import androidx.compose.ui.graphics.Color

/** Color and text description used to mark a board tile. */
data class TileMark(val color: Color, val description: String)
