/*
 * Returns the key of the item at an index given as any Number.
 */
package telletix.store.ui

class UpdateTableItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    operator fun invoke(p1: Int): Any? = key(items[p1])

    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

}
