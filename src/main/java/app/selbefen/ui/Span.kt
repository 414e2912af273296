/*
 * Two span choices, each carrying the label text shown for it.
 */
package app.selbefen.ui

internal enum class Span(val label: String) { Days("By day"), Rounds("Recent rounds") }
