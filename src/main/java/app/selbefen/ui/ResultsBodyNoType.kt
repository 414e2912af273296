package app.selbefen.ui

// Default content type for the results list items: none.
internal object ResultsBodyNoType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
