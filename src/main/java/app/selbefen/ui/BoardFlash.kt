package app.selbefen.ui

import androidx.compose.ui.graphics.Color

/** A path of board tiles highlighted in one colour, told apart from others by [id]. */
data class BoardFlash(val path: List<Int>, val color: Color, val id: Long)
