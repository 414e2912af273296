/*
 * Three word list filters, each carrying the label text shown for it.
 */
package app.selbefen.ui

internal enum class WordFilter(val label: String) { All("All"), Mine("Yours"), Missed("Missed") }
