package telletix.store.ui

// Default contentType for the all-installed list: every item maps to null.
object AllCurrentNullType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
