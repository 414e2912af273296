package app.selbefen.game

import kotlin.math.max
import kotlin.random.Random

private const val TILE_COUNT = 16

/** Relative draw weights of each tile, in draw-table order. */
val TILE_WEIGHTS: Map<String, Int> = linkedMapOf(
    "e" to 1153, "s" to 951, "i" to 895, "a" to 759, "r" to 709, "n" to 681, "t" to 664,
    "o" to 654, "l" to 532, "c" to 407, "d" to 343, "u" to 328, "p" to 293, "m" to 283,
    "g" to 273, "h" to 231, "b" to 186, "y" to 163, "f" to 125, "v" to 98, "k" to 87,
    "w" to 76, "z" to 47, "x" to 30, "qu" to 16, "j" to 16,
)

// Low-weight tiles that redraws avoid replacing and, unless chasing points, never add.
val RARE_TILES = setOf("b", "y", "f", "v", "k", "w", "z", "x", "j", "qu")

private val VOWELS = setOf("a", "e", "i", "o", "u")

private val TILES = TILE_WEIGHTS.keys.toList()
/**
 * Running totals of TILE_WEIGHTS in the same order as TILES, for example 1153 for "e", then 2104
 * for "s", then 2999 for "i".
 */
private val CUMULATIVE = TILE_WEIGHTS.values.runningReduce { a, b -> a + b }
private val COMMON_TILES = TILES.filter { it !in RARE_TILES }
private val COMMON_CUMULATIVE: List<Int> = COMMON_TILES.map { TILE_WEIGHTS.getValue(it) }.runningReduce { a, b -> a + b }

fun isPlayable(tiles: List<String>): Boolean {
    val counts = tiles.groupingBy { it }.eachCount()
    val vowels = counts.filterKeys { it in VOWELS }.values.sum()
    // Sixteen tiles must hold 5 to 7 vowels. "qu" does not count as a vowel.
    if (vowels !in 5..7) return false
    if ((counts["qu"] ?: 0) > 1) return false
    // Each vowel may appear at most three times and every other tile at most twice.
    return counts.all { (tile, n) -> n <= if (tile in VOWELS) 3 else 2 }
}

private fun randomTile(random: Random): String {
    // r is in [0, total), and the first running total above r picks the tile. So r = 1152 gives
    // "e" and r = 1153 gives "s".
    val r = random.nextInt(CUMULATIVE.last())
    return TILES[CUMULATIVE.indexOfFirst { r < it }]
}

private fun randomCommonTile(random: Random): String {
    val r = random.nextInt(COMMON_CUMULATIVE.last())
    return COMMON_TILES[COMMON_CUMULATIVE.indexOfFirst { r < it }]
}

fun drawTiles(random: Random): List<String> {
    while (true) {
        // Rejection sampling with no retry limit; it keeps drawing until a board passes
        // isPlayable.
        val tiles = List(TILE_COUNT) { randomTile(random) }
        if (isPlayable(tiles)) return tiles
    }
}

// Quality as (words through the least-covered tile, capped at 2; minus the distance of the
// word count from [minWords, maxWords]). Compared lexicographically.
private fun quality(s: Solution, minWords: Int, maxWords: Int): Pair<Int, Int> {
    val n = s.words.size
    val dev = when {
        n < minWords -> minWords - n
        n > maxWords -> n - maxWords
        else -> 0
    }
    // The cap makes three words through the weakest tile score the same as two. With minWords =
    // 200 and 150 words, the result is (x, -50).
    return minOf(s.wordsThroughTile.min(), BoardRules.MIN_WORDS_PER_TILE) to -dev
}

/**
 * Compares lexicographically and accepts ties, so the climb can move across equal-quality boards.
 */
private fun atLeast(a: Pair<Int, Int>, b: Pair<Int, Int>) =
    a.first > b.first || (a.first == b.first && a.second >= b.second)

/**
 * Hill-climb [start] toward a board where every tile lies in at least two words and the word
 * count is inside [minWords, maxWords]. Each step either swaps two free tiles or redraws one;
 * a candidate is kept when it scores no worse. With [forPoints] all [maxSteps] are run and
 * equal-quality candidates are judged by average word score.
 */
fun improveBoard(
    start: List<String>,
    dictionary: WordList,
    random: Random,
    fixed: Set<Int> = emptySet(),
    minWords: Int = BoardRules.TARGET_WORDS,
    maxWords: Int = Int.MAX_VALUE,
    maxSteps: Int = BoardRules.MAX_STEPS,
    forPoints: Boolean = false,
): Pair<List<String>, Solution> {
    var tiles = start
    val free = (0 until TILE_COUNT).filter { it !in fixed }
    val pointCache = HashMap<String, Int>()
    var solution = solve(tiles, dictionary)
    var quality = quality(solution, minWords, maxWords)
    // Average word score, only tracked when chasing points.
    var points = if (forPoints) averagePoints(pointCache, solution) else 0.0
    for (step in 0 until maxSteps) {
        // Without forPoints the climb stops as soon as the target is met. With forPoints it runs
        // every step.
        if (!forPoints && quality.first >= BoardRules.MIN_WORDS_PER_TILE && quality.second == 0) break
        if (free.isEmpty()) return tiles to solution
        // Either swap two free tiles' places or redraw one free tile.
        val candidate = tiles.toMutableList()
        when {
            // With fewer than two free tiles, the step always takes the redraw branch.
            random.nextBoolean() && free.size >= 2 -> {
                val a = free.random(random)
                // Removing a from the list guarantees two different squares.
                val b = (free - a).random(random)
                // A swap leaves the tile counts unchanged, so the board stays playable without a
                // recheck.
                candidate[a] = tiles[b]; candidate[b] = tiles[a]
            }
            else -> {
                // Unless chasing points, redraws roll from the common pool so rare tiles are never added.
                // (Super Word paths stay intact: their tiles are fixed, outside `free`.)
                val slots = free.filter { tiles[it] !in RARE_TILES }
                // A skipped step still counts against maxSteps.
                if (slots.isEmpty()) continue
                candidate[slots.random(random)] = if (forPoints) randomTile(random)
                    else randomCommonTile(random)
                // A redraw can change the counts, so it must pass isPlayable again.
                if (!isPlayable(candidate)) continue
            }
        }
        val s = solve(candidate, dictionary)
        val q = quality(s, minWords, maxWords)
        val p = if (forPoints) averagePoints(pointCache, s) else 0.0
        // When qualities are equal in points mode, the average score decides, and ties are kept.
        val keep = if (forPoints && q == quality) p >= points else atLeast(q, quality)
        if (keep) {
            tiles = candidate; solution = s; quality = q; points = p
        }
    }
    return tiles to solution
}

// Average word score, with scores cached per word.
private fun averagePoints(cache: HashMap<String, Int>, s: Solution) =
    s.words.keys.sumOf { cache.getOrPut(it) { scoreWord(it) } }.toDouble() / max(1, s.words.size)

/** Draw a playable board and improve it toward the given [richness]. */
fun generateBoard(
    dictionary: WordList,
    random: Random = Random.Default,
    richness: Richness = Richness.Normal,
    highScoring: Boolean = false,
): GeneratedBoard {
    val (tiles, solution) = improveBoard(
        drawTiles(random), dictionary, random,
        minWords = richness.minWords, maxWords = richness.maxWords,
        maxSteps = if (highScoring) BoardRules.HIGH_SCORING_STEPS else BoardRules.MAX_STEPS,
        forPoints = highScoring,
    )
    return GeneratedBoard(tiles, solution.words)
}

/** Super Word: dictionary words of 12+ letters whose tiles fit on a playable board. */
fun superWordCandidates(dictionary: WordList): List<String> {
    val out = mutableListOf<String>()
    for (i in 0 until dictionary.size) {
        val w = dictionary.get(i)
        if (w.length < BoardRules.SUPER_WORD_LENGTH) continue
        val tiles = wordTiles(w)
        // No tile is a bare "q", so a word split with one cannot be laid out.
        if (tiles.size > TILE_COUNT || "q" in tiles) continue
        val counts = tiles.groupingBy { it }.eachCount()
        if ((counts["qu"] ?: 0) > 1 || counts.any { (t, n) -> n > if (t in VOWELS) 3 else 2 }) continue
        val vowels = counts.filterKeys { it in VOWELS }.values.sum()
        // The remaining free squares could all become vowels. For example, 14 tiles with 2 vowels
        // give at most 4, so the word is skipped.
        if (vowels > 7 || vowels + (TILE_COUNT - tiles.size) < 5) continue
        out += w
    }
    return out
}

/** A random self-avoiding path of [length] squares on the 4x4 grid, or null when the search budget runs out. */
fun randomPath(length: Int, random: Random): List<Int>? {
    val path = ArrayList<Int>(length)
    val used = BooleanArray(TILE_COUNT)
    // Bounds the backtracking: each call to extend spends one unit.
    var budget = 50_000
    fun extend(): Boolean {
        if (path.size == length) return true
        if (--budget < 0) return false
        val next = if (path.isEmpty()) (0 until TILE_COUNT).toList()
            else NEIGHBORS[path.last()]
        for (n in next.shuffled(random)) {
            if (!used[n]) {
                path += n; used[n] = true
                if (extend()) return true
                // Undo the step so a sibling square can be tried.
                path.removeAt(path.lastIndex); used[n] = false
            }
        }
        return false
    }
    return if (extend()) path.toList() else null
}

/**
 * Super Word: lay one long dictionary word along a random path, fill the other tiles so
 * the rest of the board is rich, then polish. Falls back to [generateBoard] when no
 * attempt keeps the word on the board.
 */
fun generateSuperWordBoard(
    dictionary: WordList,
    random: Random = Random.Default,
    candidates: List<String> = superWordCandidates(dictionary),
    richness: Richness = Richness.Normal,
    highScoring: Boolean = false,
): GeneratedBoard {
    var best: Triple<List<String>, Solution, Pair<String, List<Int>>>? = null
    var bestQuality: Pair<Int, Int>? = null
    var tried = 0
    for (attempt in 0 until 50) {
        // At most 50 draws, of which at most 12 reach improveBoard.
        if (tried >= BoardRules.SUPER_WORD_ATTEMPTS) break
        val word = candidates.random(random)
        val tiles = wordTiles(word)
        val path = randomPath(tiles.size, random) ?: continue
        // "" marks a free square, and every one of them is filled before use.
        val seedBoard = MutableList(TILE_COUNT) { "" }
        path.forEachIndexed { i, cell -> seedBoard[cell] = tiles[i] }
        val free = (0 until TILE_COUNT).filter { it !in path }
        var seeded: List<String>? = null
        repeat(500) {
            // repeat cannot break, so once a fill succeeds the remaining iterations do nothing.
            if (seeded != null) return@repeat
            val filled = seedBoard.toMutableList().also { b -> free.forEach { b[it] = randomTile(random) } }
            if (isPlayable(filled)) seeded = filled
        }
        val start = seeded ?: continue
        tried++
        val (tiles2, solution) = improveBoard(
            start, dictionary, random, fixed = path.toSet(),
            minWords = richness.minWords, maxWords = richness.maxWords, maxSteps = BoardRules.SUPER_WORD_MAX_STEPS,
        )
        if (word !in solution.words) continue
        val q = quality(solution, richness.minWords, richness.maxWords)
        // A strictly better quality replaces the best so far, and an equal one keeps the earlier.
        if (bestQuality == null || atLeast(q, bestQuality) && q != bestQuality) {
            best = Triple(tiles2, solution, word to path)
            bestQuality = q
        }
        if (q.first >= BoardRules.MIN_WORDS_PER_TILE && q.second == 0) break // good enough: rich board containing it
    }
    val seeded = best ?: return generateBoard(dictionary, random, richness, highScoring)
    if (!highScoring) return GeneratedBoard(seeded.first, seeded.second.words, seeded.third.first)
    // The word's path stays fixed while points are chased.
    val (tiles, solution) = improveBoard(
        seeded.first, dictionary, random,
        fixed = seeded.third.second.toSet(),
        minWords = richness.minWords, maxWords = richness.maxWords,
        maxSteps = BoardRules.HIGH_SCORING_STEPS, forPoints = true,
    )
    return GeneratedBoard(tiles, solution.words, seeded.third.first)
}
