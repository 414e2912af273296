package app.selbefen.data

import kotlinx.serialization.Serializable

/** A list of finds. */
@Serializable
data class WordsIn(val finds: List<FindIn>)
