/*
 * Orders catalog apps for installation. The list is first stably sorted by tier rank and then by
 * input index. A loop then repeatedly takes the first pending app whose dependencies in the same
 * set are already placed, scanning the remaining list from the front on each pass. Dependencies
 * that are not in the input are ignored.
 */
package telletix.store.setup

import telletix.store.catalog.CatalogApp

/**
 * Install ordering: packages are ranked by [RANK], ties keep their input order,
 * and a package is only placed once its dependencies that are part of the same
 * set have been placed. [HOME_PACKAGE] is placed last.
 */
object SetupOrder {

    const val HOME_PACKAGE = "telletix.home"

    /** Ranking tiers; packages not listed rank after all tiers. */
    private val RANK: List<Set<String>> = listOf(
        setOf("app.revanced.android.gms", "com.google.android.gms"),
        setOf("com.waze"),
        setOf("app.morphe.android.youtube", "app.revanced.android.youtube", "com.google.android.youtube"),
        setOf(
            "app.morphe.android.apps.youtube.music",
            "app.revanced.android.apps.youtube.music",
            "com.google.android.apps.youtube.music",
        ),
    )

    /**
     * Home gets the maximum rank, and a listed package gets its tier index starting from 0. Every
     * other package gets RANK.size, so com.waze ranks 1 and an unlisted package ranks 4.
     */
    private fun rank(pkg: String): Int {
        if (pkg == HOME_PACKAGE) return Int.MAX_VALUE  // Home MUST land last
        val idx = RANK.indexOfFirst { pkg in it }
        return if (idx >= 0) idx else RANK.size
    }

    /** Topological order: ranked tiers first, dependencies respected, Home last. */
    fun order(apps: List<CatalogApp>): List<CatalogApp> {
        // Sorting the indexed values by rank and then by index keeps equal-rank apps in input
        // order. It also puts every Home entry at the tail.
        val ranked = apps.withIndex().sortedWith(
            compareBy({ rank(it.value.packageName) }, { it.index })
        ).map { it.value }
        val pending = ranked.toMutableList()
        val present = apps.mapTo(HashSet()) { it.packageName }
        val placed = HashSet<String>()
        val out = ArrayList<CatalogApp>(apps.size)
        while (pending.isNotEmpty()) {
            // Home sorts last and removals keep the order, so the head of pending is Home only
            // when everything left is Home. This means the fallback cannot place Home early.
            val next = pending.firstOrNull { app ->
                val depsOk = app.deps.none { it in present && it !in placed }
                // Home is always last: only takes the turn when nothing else can.
                val notHomeEarly = app.packageName != HOME_PACKAGE || pending.size == 1
                    || pending.all { it.packageName == HOME_PACKAGE }
                depsOk && notHomeEarly
            } ?: pending.first()  // cycle / malformed deps: take the current head, never stall
            pending.remove(next)
            placed.add(next.packageName)
            out.add(next)
        }
        return out
    }
}
