/*
 * Computes SHA-256 digests of byte arrays, streams or files and renders them as lowercase hex, two
 * characters per byte. The stream and file forms share one streaming loop.
 */
package telletix.store.core

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/** Utilidad de hashing SHA-256 (digest + hex en minúsculas). */
object Hashing {

    fun newSha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

    fun hex(bytes: ByteArray): String {
        val digits = "0123456789abcdef"
        val chars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val b = bytes[i].toInt()
            // A signed byte is masked before shifting: -85 (0xAB) becomes 171, and 171 ushr 4 = 10
            // gives 'a', while 171 and 0xf = 11 gives 'b'.
            chars[i * 2] = digits[(b and 0xff) ushr 4]
            chars[i * 2 + 1] = digits[b and 0xf]
        }
        return String(chars)
    }

    fun sha256Hex(bytes: ByteArray): String = hex(newSha256().digest(bytes))

    fun sha256Hex(input: InputStream): String {
        val md = newSha256()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 only at end of stream. The stream is not closed here; the File
            // overload closes its own.
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return hex(md.digest())
    }

    fun sha256Hex(file: File): String = FileInputStream(file).use { sha256Hex(it) }
}
