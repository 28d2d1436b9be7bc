/*
 * Checks that catalog bytes carry a valid ECDSA signature from one fixed EC public key, which is
 * decoded once in the constructor. CatalogStore calls verify both on accept and when it reloads
 * its cache.
 */
package telletix.store.catalog

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the catalog signature in a pure-JVM way (no `android.util.Base64`):
 * `SHA256withECDSA` over the catalog bytes, signature as standard base64.
 *
 * The public key is the X.509 SubjectPublicKeyInfo DER of the EC catalog key.
 * [verify] returns `false` for a malformed base64 signature or a
 * [SignatureException]; other crypto errors propagate.
 */
class CatalogVerifier(publicKeyDer: ByteArray) {
  private val key: PublicKey =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeyDer))

  /** True iff [signatureBase64] is a valid base64-encoded ECDSA-SHA256 signature by [key] over [data]. */
  fun verify(data: ByteArray, signatureBase64: String): Boolean {
    val sigBytes = try {
      Base64.getDecoder().decode(signatureBase64.trim())
    } catch (e: IllegalArgumentException) {
      return false
    }
    return try {
      // A new Signature is created on every call, since Signature objects hold per-use state;
      // verify therefore needs no lock of its own.
      val verifier = Signature.getInstance("SHA256withECDSA")
      verifier.initVerify(key)
      verifier.update(data)
      verifier.verify(sigBytes)
    } catch (e: SignatureException) {
      false
    }
  }
}
