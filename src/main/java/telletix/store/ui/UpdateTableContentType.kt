/*
 * Converts a boxed Number index to Int and passes the list item at that position to the
 * content-type function.
 */
package telletix.store.ui

/** Maps a list index to the content type of the item at that index. */
class UpdateTableContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    operator fun invoke(p1: Int): Any? = contentType(items[p1])

    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

}
