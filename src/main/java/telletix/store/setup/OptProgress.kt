package telletix.store.setup

/** Framvinda optimize-keyrslu (pkg = markpakki). */
data class OptProgress(val pkg: String, val index: Int, val total: Int, val result: String)
