/*
 * Maps a grid index to the content type of the item there.
 */
package app.selbefen.ui

class GridItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
