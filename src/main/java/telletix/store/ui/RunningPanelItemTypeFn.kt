/*
 * Supplies a content type for each index that is always null, whether the item is null or not.
 */
package telletix.store.ui

class RunningPanelItemTypeFn(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
