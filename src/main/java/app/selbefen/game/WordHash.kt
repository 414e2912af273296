package app.selbefen.game

import java.security.MessageDigest

// Salted SHA-256 of a word, so words can be stored without their plaintext.
object WordHash {
    /** First 16 hex characters of the word's SHA-256 (salt prepended). */
    fun of(salt: String, word: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((salt + word).toByteArray(Charsets.UTF_8))
        // Keeps 64 of the 256 digest bits. The salt and word are joined with no separator.
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }
}
