package app.selbefen.game

/** Shared shape for a form: busy flag + inline error/message. */
data class FormState(
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
