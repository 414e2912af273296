package app.selbefen.ui

/** Maps every item to `null`. */
object GridItemNullKey : (Any) -> Any? {
    /**
     * The argument is an item, not an index, and is ignored.
     */
    override fun invoke(item: Any): Any? = null
}
