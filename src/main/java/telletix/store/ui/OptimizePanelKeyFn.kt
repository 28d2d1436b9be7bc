/*
 * Wraps a two-argument key lambda as an index-only key function over items.
 */
package telletix.store.ui

class OptimizePanelKeyFn(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
