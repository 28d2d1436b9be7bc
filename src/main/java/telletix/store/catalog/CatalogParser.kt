/*
 * Turns the raw bytes of a catalog document into a Catalog, checking every field and throwing
 * CatalogFormatException at the first broken rule. The bytes are decoded into private DTO classes.
 * Then parse checks the header, app turns each entry into a CatalogApp, and repeated package names
 * are rejected. Bad optional fields are dropped rather than failing the catalog.
 */
package telletix.store.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import telletix.store.core.Logger
import telletix.store.net.HostPolicy

/**
 * Parser + validator for `catalog.json` (schema 1). Unknown fields are ignored.
 * A schema mismatch, malformed JSON, or invalid app entry throws [CatalogFormatException].
 */
object CatalogParser {
    const val SCHEMA = 1

    @Serializable
    private class CatalogDto(
        val schema: Int,
        val seq: Long,
        val generated: String = "",
        val apps: List<AppDto>,
    )

    @Serializable
    private class AppDto(
        val name: String,
        @SerialName("package") val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val files: List<FileDto>,
        val signerSha256: String,
        val grants: List<String> = emptyList(),
        val icon: String? = null,
        val description: String? = null,
        val minSdk: Int? = null,
        val deps: List<String> = emptyList(),
        val auto: Boolean = false,
    )

    @Serializable
    private class FileDto(
        val name: String,
        val url: String,
        val sha256: String,
        val size: Long,
    )

    /**
     * ignoreUnknownKeys lets the JSON carry extra fields without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * passes, while "example" and "com.1x" fail.
     */
    private val PACKAGE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    /**
     * Only letters, digits, dots, underscores and hyphens ending in .apk are allowed, so
     * "base.apk" passes but "dir/base.apk" fails.
     */
    private val FILE_NAME = Regex("^[A-Za-z0-9._-]+\\.apk$")

    fun parse(bytes: ByteArray, log: Logger = Logger.NONE): Catalog {
        val dto = try {
            // The bytes are always read as UTF-8, and both caught exception kinds are rethrown
            // with the original as cause.
            json.decodeFromString<CatalogDto>(String(bytes, Charsets.UTF_8))
        } catch (e: SerializationException) {
            throw CatalogFormatException("invalid JSON: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            throw CatalogFormatException("invalid JSON: ${e.message}", e)
        }
        if (dto.schema != SCHEMA) fail("schema must be $SCHEMA, got ${dto.schema}")
        if (dto.seq < 1) fail("seq must be >= 1")

        val apps = dto.apps.mapIndexed { i: Int, a: AppDto -> app(i, a, log) }
        // Duplicates are checked only after every entry passes its own checks, so a bad field in a
        // later entry is reported first.
        val dup = apps.groupBy { it.packageName }.filterValues { it.size > 1 }
        if (dup.isNotEmpty()) fail("duplicate packages: ${dup.keys}")

        return Catalog(dto.schema, dto.seq, dto.generated, apps)
    }

    private fun app(i: Int, a: AppDto, log: Logger): CatalogApp {
        val s = "apps[$i]"
        if (a.name.isBlank()) fail("$s.name is empty")
        if (!PACKAGE.matches(a.packageName)) fail("$s.package is invalid")
        if (a.versionCode < 1) fail("$s.versionCode must be > 0")
        if (!HEX64.matches(a.signerSha256)) fail("$s.signerSha256 must be 64 lowercase hex")
        if (a.files.isEmpty()) fail("$s.files is empty")

        val fileNames = HashSet<String>()
        val files = a.files.mapIndexed { j: Int, f: FileDto ->
            val fs = "$s.files[$j]"
            if (!FILE_NAME.matches(f.name)) fail("$fs.name is not a plain .apk file name")
            // fileNames is local to one app, so the same file name may repeat across different
            // apps.
            if (!fileNames.add(f.name)) fail("$fs.name is duplicated")
            // The https prefix is checked before the host, so a plain http URL is reported as not
            // https rather than as a disallowed host.
            if (!f.url.startsWith("https://")) fail("$fs.url must be https")
            if (!HostPolicy.isAllowed(f.url)) fail("$fs.url host is not allowed")
            if (!HEX64.matches(f.sha256)) fail("$fs.sha256 must be 64 lowercase hex")
            if (f.size < 1) fail("$fs.size must be > 0")
            CatalogFile(f.name, f.url, f.sha256, f.size)
        }

        // Grants outside the allowlist don't fail the entry: they are logged and kept apart as
        // ignoredGrants.
        val resolved = Grant.resolve(a.grants)
        if (resolved.ignored.isNotEmpty()) {
            log.w("${a.packageName}: ignoring grants outside the allowlist: ${resolved.ignored}")
        }

        // A blank icon or description becomes null, and so does an icon whose host is not allowed,
        // instead of failing the entry.
        return CatalogApp(
            name = a.name,
            packageName = a.packageName,
            versionCode = a.versionCode,
            versionName = a.versionName,
            files = files,
            signerSha256 = a.signerSha256,
            grants = resolved.grants,
            ignoredGrants = resolved.ignored,
            iconUrl = a.icon?.takeIf { it.isNotBlank() && HostPolicy.isAllowed(it) },
            description = a.description?.takeIf { it.isNotBlank() },
            minSdk = a.minSdk,
            // entries that are not valid package names are dropped
            deps = a.deps.filter { PACKAGE.matches(it) },
            auto = a.auto,
        )
    }

    /**
     * Returning Nothing makes each check act as a guard, since the compiler knows control never
     * continues past fail.
     */
    private fun fail(msg: String): Nothing = throw CatalogFormatException(msg)
}
