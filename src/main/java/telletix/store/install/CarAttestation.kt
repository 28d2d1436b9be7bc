/*
 * Builds and checks a sealed attestation header for car installs. collect gathers signals from the
 * package manager, Build, system properties read by reflection and a VinReader. header adds the
 * app identity, VIN, time and a nonce (from newNonce) to those signals as a JSON payload,
 * Base64url-encodes it and appends an HMAC-SHA256 hex seal. validate splits a received header at
 * its last dot, decodes the payload, recomputes the seal from the VIN and certificate hash inside
 * it, then matches VIN, app, version and timestamp. The object holds no mutable state; its key
 * lists are fixed and are shared by collect and payload.
 */
package telletix.store.install

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import telletix.store.core.Hashing
import telletix.store.core.Logger

/**
 * Car attestation: self-reported device signals.
 *
 * The `X-Mio-Attest` header carries a Base64url JSON payload with the store,
 * build, system property and VHAL signals, followed by an HMAC-SHA256 seal
 * keyed by the SHA-256 of the VIN and the store certificate hash.
 * [validate] checks such a header.
 */
object CarAttestation {

    const val HEADER = "X-Mio-Attest"
    const val VERSION = 1

    /**
     * Store, build, system property and VHAL signals that go into the payload.
     */
    class Signals(
        val storePackage: String,
        val storeVersionCode: Long,
        val storeVersionName: String,
        /** SHA-256 of the store's signing certificate; part of the seal key. */
        val storeCertSha256: String,
        val build: Map<String, String>,
        val sdk: Int,
        /** System properties by key. */
        val props: Map<String, String>,
        /** VHAL values by property id; empty when VHAL could not be read. */
        val vhal: Map<Int, String>,
    )

    /** VHAL property ids read during collection, with their value types. */
    val VHAL_PROPS: Map<Int, Class<*>> = linkedMapOf(
        554733617 to String::class.java,
        286261505 to String::class.java,
        286261506 to String::class.java,
        289407235 to Int::class.javaObjectType,
        291504647 to Float::class.javaObjectType,
        289408000 to Int::class.javaObjectType,
    )

    /** System properties read through `android.os.SystemProperties`. */
    val PROP_KEYS = listOf(
        "ro.serialno", "ro.boot.serialno",
        "ro.build.fingerprint", "ro.product.model", "ro.hardware", "ro.board.platform",
        "ro.kernel.qemu", "ro.boot.qemu",
        "ro.build.version.incremental", "ro.boot.verifiedbootstate",
    )

    /**
     * Build map keys written into the payload's build object; a key absent from Signals.build is
     * written as an empty string, so the payload always carries every key.
     */
    internal val BUILD_KEYS = listOf(
        "fingerprint", "model", "device", "product", "brand", "manufacturer",
        "hardware", "board", "bootloader", "display", "tags", "type", "release", "patch",
    )

    /** Builds the header value: the encoded payload and its seal. */
    fun header(
        signals: Signals,
        appPackage: String,
        appVersionCode: Long,
        vin: String,
        nowMs: Long,
        nonce: String,
    ): String {
        val payload = payload(signals, appPackage, appVersionCode, vin, nowMs, nonce)
        /**
         * The payload is serialized as UTF-8 JSON and Base64url-encoded without padding, so the
         * body has only URL-safe characters and no dots, and the last dot in the header separates
         * the body from the seal.
         */
        val body = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.toString().toByteArray(Charsets.UTF_8))
        /**
         * Header format is body, a dot, then the hex seal; the seal covers the encoded body text
         * rather than the JSON object.
         */
        return "$body.${mac(vin, signals.storeCertSha256, body)}"
    }

    /** Builds the payload of the header. */
    fun payload(
        s: Signals,
        appPackage: String,
        appVersionCode: Long,
        vin: String,
        nowMs: Long,
        nonce: String,
    ): JsonObject {
        val props = s.props
        // Missing fingerprints become empty strings, which never contain the marker checked under
        // flags.
        val fingerprint = s.build["fingerprint"].orEmpty()
        val ihuFingerprint = props["ro.build.fingerprint"].orEmpty()
        return buildJsonObject {
            put("v", VERSION)
            put("ts", nowMs)
            put("nonce", nonce)
            put("app", appPackage)
            put("ver", appVersionCode)
            put("vin", vin)
            put("store", buildJsonObject {
                put("pkg", s.storePackage)
                put("vc", s.storeVersionCode)
                put("vn", s.storeVersionName)
                put("cert", s.storeCertSha256)
            })
            put("build", buildJsonObject {
                BUILD_KEYS.forEach { put(it, s.build[it].orEmpty()) }
                put("sdk", s.sdk)
            })
            put("props", buildJsonObject {
                PROP_KEYS.forEach { put(it, props[it].orEmpty()) }
            })
            // Entries are sorted by id and keyed as lowercase hex, e.g. id 255 becomes "0xff", so
            // the vhal object's key order does not depend on the iteration order of the input map.
            put("vhal", JsonObject(
                s.vhal.entries.sortedBy { it.key }
                    .associate { "0x" + Integer.toHexString(it.key) to JsonPrimitive(it.value) },
            ))
            put("flags", buildJsonObject {
                // True if the marker appears, ignoring case, in either the Build fingerprint or
                // the ro.build.fingerprint property.
                put("ihu629g", fingerprint.contains("IHU629G", ignoreCase = true) ||
                    ihuFingerprint.contains("IHU629G", ignoreCase = true))
                put("emulator", looksLikeEmulator(s))
                put("carSvc", s.vhal.isNotEmpty())
                // True only when VHAL returned a value for this id that equals the given VIN
                // exactly; false whenever VHAL could not be read.
                put("vhalVin", s.vhal[554733617] == vin)
            })
        }
    }

    fun looksLikeEmulator(s: Signals): Boolean {
        // All build and property values are joined and lowercased, so a marker anywhere in any
        // value counts; e.g. a hardware value of "Ranchu" matches "ranchu".
        val fp = (s.build.values + s.props.values).joinToString("|").lowercase()
        return listOf(
            "generic", "goldfish", "ranchu", "sdk_gphone", "emulator", "qemu", "vbox", "genymotion",
        ).any { it in fp } ||
            s.props["ro.kernel.qemu"] == "1" ||
            s.props["ro.boot.qemu"] == "1"
    }

    private fun mac(vin: String, cert: String, body: String): String {
        // Key derivation: SHA-256 of the UTF-8 string built from a fixed prefix, the VIN and the
        // certificate hash, so the same VIN and certificate always give the same key.
        val sig = Hashing.newSha256()
            .digest("MioStoreAtt1|$vin|$cert".toByteArray(Charsets.UTF_8))
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(sig, "HmacSHA256"))
        }
        // The body is hashed as US-ASCII, which is lossless because Base64url output is ASCII.
        return Hashing.hex(mac.doFinal(body.toByteArray(Charsets.US_ASCII)))
    }

    /**
     * Checks a header against the expected VIN, app package and version.
     * Returns the reason for rejection, or `null` if the header is valid.
     */
    fun validate(
        header: String,
        vin: String,
        appPackage: String,
        appVersionCode: Long,
        nowMs: Long,
        maxSkewMs: Long = 5 * 60_000L,
    ): String? {
        val dot = header.lastIndexOf('.')
        // Rejects a header with no dot (-1) and one with an empty body (dot at 0).
        if (dot <= 0) return "format"
        val body = header.substring(0, dot)
        val payload = try {
            // Invalid Base64, invalid JSON and JSON that is not an object all end in "payload".
            String(Base64.getUrlDecoder().decode(body), Charsets.UTF_8)
                .let { Json.parseToJsonElement(it) as? JsonObject }
        } catch (e: Exception) {
            null
        } ?: return "payload"
        val tokenVin = payload.str("vin") ?: return "vin"
        // The seal is recomputed from the VIN and certificate inside the payload, so these must be
        // present before the seal can be checked.
        val cert = payload.obj("store")?.str("cert") ?: return "cert"
        if (mac(tokenVin, cert, body) != header.substring(dot + 1)) return "seal"
        // The VIN comparison comes after the seal check, so a header sealed for another VIN fails
        // here with "vin-mismatch".
        if (tokenVin != vin) return "vin-mismatch"
        // ver is a JSON number; its primitive content, e.g. "42", is compared with
        // appVersionCode.toString().
        if (payload.str("app") != appPackage ||
            payload.str("ver") != appVersionCode.toString()
        ) {
            return "app-mismatch"
        }
        val ts = payload.str("ts")?.toLongOrNull() ?: return "ts"
        // Default skew is 300000 ms either way; e.g. now 1000000 and ts 600000 differ by 400000,
        // so the result is "stale".
        return if (abs(nowMs - ts) > maxSkewMs) "stale" else null
    }

    /**
     * Returns the text of any primitive, so numbers such as ts and ver come back as their decimal
     * strings; objects, arrays or a missing key give null.
     */
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.content
    private fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

    /** Random 16-byte nonce, hex-encoded. */
    fun newNonce(): String = Hashing.hex(
        ByteArray(16).also { SecureRandom().nextBytes(it) },
    )

    /** Collects store, build, system property and VHAL signals; VHAL through [vin]. */
    fun collect(context: Context, vin: VinReader, log: Logger = Logger.NONE): Signals {
        val packageManager = context.packageManager
        val info = try {
            // On failure, info stays null: the version code is then 0 and the version name and
            // certificate hash are empty, which leaves the seal key built from an empty
            // certificate hash.
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: Exception) {
            null
        }
        // Only the first signing certificate is hashed.
        val signature = info?.signatures?.firstOrNull()
        val props = PROP_KEYS.associateWith { systemProperty(it) }
        // Falls back to ro.boot.serialno when ro.serialno reads empty; the result then replaces
        // the ro.serialno entry in props.
        val serialno = props["ro.serialno"].orEmpty().ifEmpty { props["ro.boot.serialno"].orEmpty() }
        return Signals(
            storePackage = context.packageName,
            storeVersionCode = info?.longVersionCode ?: 0,
            storeVersionName = info?.versionName.orEmpty(),
            storeCertSha256 = signature?.let { Hashing.sha256Hex(it.toByteArray()) }.orEmpty(),
            build = mapOf(
                "fingerprint" to Build.FINGERPRINT,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "product" to Build.PRODUCT,
                "brand" to Build.BRAND,
                "manufacturer" to Build.MANUFACTURER,
                "hardware" to Build.HARDWARE,
                "board" to Build.BOARD,
                "bootloader" to Build.BOOTLOADER,
                "display" to Build.DISPLAY,
                "tags" to Build.TAGS,
                "type" to Build.TYPE,
                "release" to Build.VERSION.RELEASE,
                "patch" to Build.VERSION.SECURITY_PATCH.orEmpty(),
            ),
            sdk = Build.VERSION.SDK_INT,
            props = props + ("ro.serialno" to serialno),
            vhal = runCatching { vin.readVhal(VHAL_PROPS) }
                .onFailure { log.w("attestation: VHAL not read: ${it.javaClass.simpleName}") }
                .getOrDefault(emptyMap()),
        )
    }

    /**
     * Calls SystemProperties.get(key, "") by reflection; any failure or a non-String result yields
     * "", so every key in PROP_KEYS gets a value.
     */
    private fun systemProperty(key: String): String = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, "") as? String
    }.getOrNull().orEmpty()
}
