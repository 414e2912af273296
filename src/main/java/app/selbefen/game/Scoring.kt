package app.selbefen.game

/** Per-tile point values for the point-value boards. */
val LETTER_VALUES: Map<String, Int> = buildMap {
    for (c in "esiarnto") put(c.toString(), 1)
    for (c in "lcdu") put(c.toString(), 2)
    for (c in "pmgh") put(c.toString(), 3)
    for (c in "by") put(c.toString(), 4)
    for (c in "fv") put(c.toString(), 5)
    for (c in "kw") put(c.toString(), 6)
    for (c in "zx") put(c.toString(), 7)
    put("j", 8)
    put("qu", 8)
}

/** Flat bonuses for clearing the full board. */
val BONUS_POINTS = mapOf(FULL_BOARD to 25, FULL_BOARD_TWICE to 50)

/** Split a word into board tiles; a "qu" tile stands for a played q and an u together. */
fun wordTiles(word: String): List<String> {
    val tiles = mutableListOf<String>()
    var i = 0
    while (i < word.length) {
        // "qu" is checked first, so a q followed by u becomes one tile. A q without u stays a
        // single "q" tile.
        if (word.startsWith("qu", i)) {
            tiles.add("qu")
            i += 2
        } else {
            tiles.add(word[i].toString())
            i += 1
        }
    }
    return tiles
}

/** Points a word is worth: the sum of its tile values times the length multiplier,
 *  halved once and rounded half up. */
fun scoreWord(word: String): Int {
    var total = 0
    // Any tile without an entry scores 0, including a lone "q" and uppercase letters.
    for (tile in wordTiles(word)) total += LETTER_VALUES[tile] ?: 0
    // Word length, not tile count, sets the multiplier. "quest" has tiles qu+e+s+t = 11 points and
    // 5 letters giving ×3, so (33 + 1) / 2 = 17.
    return (total * lengthMultiplierTimesTwo(word.length) + 1) / 2
}

/** Length multiplier, doubled to stay in integers: 2 (i.e. 1×) for words up to 4
 *  letters, then length − 2, so 5 letters is 1.5×, 6 is 2×, and so on. */
fun lengthMultiplierTimesTwo(length: Int): Int = if (length <= 4) 2 else length - 2
