/*
 * Pairs a swipe's literal tile path with ordered candidate corrections.
 */
package app.selbefen.game

data class TracedSwipe(val path: List<Int>, val alternatives: List<List<Int>> = emptyList())
