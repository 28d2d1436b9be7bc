package telletix.store.ui

// Default contentType for the update table: every item maps to null.
object UpdateTableNullType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
