/*
 * Checks that downloaded files match the catalog entry by name, order, size and SHA-256. verify
 * wraps the pure firstError check and removes every downloaded file when the check fails.
 */
package telletix.store.install

import telletix.store.catalog.CatalogApp

/**
 * Verifies every downloaded file's size + SHA-256 matches the catalog's
 * expected values. On any mismatch, deletes ALL downloaded files and throws
 * [InstallException].
 */
object HashCheck {
    /**
     * Compare [files] against [app]'s catalog entry. Throws
     * [InstallException] (after cleaning up) on the first mismatch found.
     */
    fun verify(app: CatalogApp, files: List<DownloadedFile>) {
        val error = firstError(app, files) ?: return
        // All files are deleted, including ones that matched, so no partial set remains for a
        // later install.
        files.forEach { it.file.delete() }
        throw InstallException(error)
    }

    /**
     * Pure comparison, no file system access.
     */
    fun firstError(app: CatalogApp, files: List<DownloadedFile>): InstallError? {
        val downloadedNames = files.map { it.name }
        val expectedNames = app.files.map { it.name }
        // Lists are compared in order, so the same names in a different order also fail here with
        // code -1.
        if (downloadedNames != expectedNames) {
            // Check rather than assume, so a mismatch surfaces as an
            // install error instead of a silent zip().
            return InstallError.InstallFailed(
                -1,
                "downloaded file set differs from catalog",
            )
        }

        // After the name check, both lists have equal length and aligned names, so zip pairs each
        // expected entry with its own file.
        for ((expected, got) in app.files.zip(files)) {
            // Size is checked before the hash, so a file that is wrong in both is reported as a
            // SizeMismatch.
            if (got.size != expected.size) {
                return InstallError.SizeMismatch(expected.name, expected.size, got.size)
            }
            if (got.sha256 != expected.sha256) {
                return InstallError.ShaMismatch(expected.name, expected.sha256, got.sha256)
            }
        }
        return null
    }
}
