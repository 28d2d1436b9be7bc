/*
 * Resolves the download URL for each of an app's catalog files by asking the store, keyed by
 * package, version and VIN. The VIN is read first, then the optional attestation value; the token
 * request is made on the IO dispatcher. The JSON answer is matched to the app's files by name, and
 * each URL is host-checked. Every failure leaves as an InstallException whose InstallError tells
 * no VIN, refusal, network failure or a bad answer apart.
 */
package telletix.store.install

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile
import telletix.store.net.HostPolicy
import telletix.store.net.HttpClient
import telletix.store.net.NetError
import telletix.store.net.NetException

/**
 * [FileSource] that asks the store's `/v1/download-token` endpoint, for the
 * caller's VIN, which URL each of the app's files is downloaded from.
 *
 * Each returned URL is checked with [HostPolicy.isAllowed] before it is used.
 *
 * The answer body is read by [HttpClient.readAll] under a size cap; an HTTP 4xx
 * refusal surfaces its `error` code as [InstallError.DownloadRefused].
 */
class LicenseFileSource(
    private val http: HttpClient,
    private val apiUrl: String,
    /**
     * Supplies the attestation header value for the request from the app and
     * the VIN. Null sends no header.
     */
    private val attestation: suspend (CatalogApp, String) -> String? = { _, _ -> null },
    private val vin: suspend () -> String?,
) : FileSource {

    // Extra fields in either answer are skipped rather than failing decoding.
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun files(app: CatalogApp): List<CatalogFile> {
        // A missing VIN fails before any attestation or network work is done.
        val v = vin() ?: throw InstallException(InstallError.NoVin)
        // Package name and VIN are form-encoded, so a space becomes "+" and "&" becomes "%26",
        // keeping them from breaking the query.
        val url = "$apiUrl/v1/download-token?app=${enc(app.packageName)}" +
            "&ver=${app.versionCode}&vin=${enc(v)}"
        // The attestation is computed before the request because its value becomes a header.
        val attest = withContext(Dispatchers.IO) { attestation(app, v) }
        val headers = if (attest != null) mapOf("X-Mio-Attest" to attest) else emptyMap()
        val body = withContext(Dispatchers.IO) {
            try {
                http.readAll(url, MAX_BODY, headers)
            } catch (e: NetException) {
                // A 4xx refusal becomes DownloadRefused; anything else is a
                // network failure.
                throw InstallException(refusal(e) ?: InstallError.Network(e), e)
            }
        }
        val resp = try {
            // Malformed JSON or an entry lacking name or url raises a SerializationException,
            // which is an IllegalArgumentException and lands in the catch below.
            json.decodeFromString<TokenResponse>(String(body))
        } catch (e: IllegalArgumentException) {
            throw InstallException(
                InstallError.InstallFailed(-1, "bad download-token answer"), e
            )
        }
        // Index the returned URLs by file name, then give each catalog file
        // its URL; a catalog file without one fails the install.
        val urlsByName = linkedMapOf<String, String>()
        // With duplicate names the later entry wins; names no catalog file asks for are ignored.
        for (f in resp.files) urlsByName[f.name] = f.url
        val out = ArrayList<CatalogFile>()
        // The result keeps the catalog's file order, not the answer's.
        for (f in app.files) {
            val downloadUrl = urlsByName[f.name]
                ?: throw InstallException(
                    InstallError.InstallFailed(-1, "no download URL for ${f.name}")
                )
            // The first disallowed host aborts the whole call, so no partial list is returned.
            if (!HostPolicy.isAllowed(downloadUrl)) {
                throw InstallException(
                    InstallError.Network(NetException(NetError.HOST_NOT_ALLOWED, downloadUrl))
                )
            }
            // Only the URL is replaced; the other fields of the catalog file carry over.
            out += f.copy(url = downloadUrl)
        }
        return out
    }

    /**
     * Map a 4xx refusal from `/v1/download-token` to [InstallError.DownloadRefused]
     * carrying the store's `error` code, or `http_<status>` when the body has
     * none. Returns null for anything that is not a 4xx refusal.
     */
    private fun refusal(e: NetException): InstallError? {
        val code = e.httpStatus ?: return null
        // For example, 403 with {"error":"not_licensed"} gives DownloadRefused("not_licensed");
        // 404 with a blank error gives "http_404"; 500 gives null and becomes Network.
        if (code !in 400..499) return null
        val reason = try {
            // An unparsable body falls back to the http_<status> code instead of failing.
            e.body?.let { json.decodeFromString<ErrorBody>(it).error }
        } catch (_: IllegalArgumentException) {
            null
        }
        return InstallError.DownloadRefused(reason?.takeIf { it.isNotBlank() } ?: "http_$code")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The field read out of a 4xx refusal body. */
    @Serializable private class ErrorBody(
        val error: String = "",
    )

    /** The download-token answer `{files:[{name,url}]}`. */
    @Serializable private class TokenResponse(
        val files: List<TokenFile> = emptyList(),
    )

    @Serializable private class TokenFile(
        val name: String,
        val url: String,
    )

    // MAX_BODY is 65536 bytes.
    private companion object {
        /** Size cap for the download-token answer. */
        const val MAX_BODY = 64L * 1024
    }
}
