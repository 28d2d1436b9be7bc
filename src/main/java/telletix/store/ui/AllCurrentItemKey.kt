/*
 * Turns a list index, given as any Number, into the key of that item.
 */
package telletix.store.ui

class AllCurrentItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    operator fun invoke(p1: Int): Any? = key(items[p1])

    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

}
