package telletix.store.install

/**
 * Package name, version code and signing certificate hashes of an APK.
 */
data class ApkFacts(
    val packageName: String,
    val versionCode: Long,
    /**
     * SHA-256 hashes of the signing certificates.
     */
    val signerSha256: List<String>,
)
