package telletix.store.install

/**
 * Clears the private data of an installed app.
 */
interface AppDataCleaner {
    /**
     * Clears the private data of the package. Returns `true` if the data was cleared.
     */
    suspend fun clear(packageName: String): Boolean
}
