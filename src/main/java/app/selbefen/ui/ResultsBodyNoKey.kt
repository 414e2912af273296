package app.selbefen.ui

// Default content type for the results list items: none.
internal object ResultsBodyNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so no item gets a content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
