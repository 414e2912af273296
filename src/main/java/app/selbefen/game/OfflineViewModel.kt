package app.selbefen.game

/** A best score is kept per mode + timer + rule set, so switching rules switches the record. */
fun bestKey(timerSeconds: Int, options: BoardOptions): String {
    // For example, 90 seconds with super word, Rich and high scoring gives "super_90_rich_high".
    // The default rules give just "90".
    val base = if (options.superWord) "super_$timerSeconds" else "$timerSeconds"
    val richness = if (options.richness == Richness.Normal) ""
        else "_" + options.richness.name.lowercase()
    val hi = if (options.highScoring) "_high" else ""
    return base + richness + hi
}
