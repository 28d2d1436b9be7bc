/*
 * Keeps the newest signed catalog the device has accepted and refuses any catalog that would move
 * its sequence number backwards. accept verifies, parses and compares seq and sha, then writes the
 * catalog, the signature and the anchor file. Only after those writes does it replace cached,
 * storedSeq and storedSha together. current and storedSeq only read those fields. Every public
 * method is synchronized and first calls ensureLoaded, so the fields are filled from disk once
 * before anything reads them.
 */
package telletix.store.catalog

import telletix.store.core.Hashing
import telletix.store.core.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Local storage for the catalog plus the anti-rollback state.
 *
 * It caches the current valid (verified + accepted) catalog as three files in
 * [dir]: the exact bytes ([CATALOG_NAME]), the base64 signature ([SIG_NAME]),
 * and [SEQ_NAME] ("<seq> <sha256>"). Storing the raw bytes — not a
 * re-serialized form — keeps cache and signature unambiguous (the store never
 * signs; it trusts the verifier).
 *
 * **Accept rules** — the stored seq never regresses:
 *  - sig fails → reject([RejectReason.BAD_SIGNATURE]).
 *  - parse fails → reject([RejectReason.INVALID_FORMAT]).
 *  - seq < stored → reject([RejectReason.ROLLBACK]): old catalog rejected.
 *  - seq == stored but different sha → reject([RejectReason.SAME_SEQ_DIFFERENT]).
 *  - seq == stored, same sha, already cached → accept without storing again.
 *  - otherwise → store → accept.
 *
 * File I/O and the sig/parse steps all run under [Synchronized]; the cache is
 * loaded lazily under the same lock. I/O errors are returned as a result.
 */
class CatalogStore(
  private val dir: File,
  private val verifier: CatalogVerifier,
  private val log: Logger = Logger.NONE,
) {
  private val catalogFile = File(dir, CATALOG_NAME)
  private val sigFile = File(dir, SIG_NAME)
  private val seqFile = File(dir, SEQ_NAME)

  /**
   * Set before ensureLoaded reads anything, so a failed first load is never retried. The fields
   * below keep whatever that load recovered.
   */
  private var loaded = false
  private var cached: Catalog? = null
  /**
   * Starts at 0 with storedSha null. On an empty store, a seq 0 catalog takes the equal-seq branch
   * and fails the sha match, while seq 1 or higher is stored.
   */
  private var storedSeq = 0L
  private var storedSha: String? = null

  /** Current valid cached catalog, or null if nothing accepted yet. */
  @Synchronized
  fun current(): Catalog? {
    ensureLoaded()
    return cached
  }

  /** Last accepted seq (0 if none). The store never downgrades this. */
  @Synchronized
  fun storedSeq(): Long {
    ensureLoaded()
    return storedSeq
  }

  /**
   * Verify, parse, arbitrate and (only if accepted) persist a catalog. Invalid
   * sig and rollback leave the previous cache intact. A storage failure after
   * validation returns [RejectReason.STORAGE] and the in-memory state is only
   * replaced once all three files have been written.
   */
  @Synchronized
  fun accept(bytes: ByteArray, signature: String): AcceptResult {
    ensureLoaded()
    if (!verifier.verify(bytes, signature)) {
      log.w("catalog rejected: bad signature")
      return AcceptResult.Rejected(RejectReason.BAD_SIGNATURE)
    }
    val catalog = try {
      CatalogParser.parse(bytes, log)
    } catch (e: CatalogFormatException) {
      log.w("catalog rejected: ${e.message}")
      return AcceptResult.Rejected(RejectReason.INVALID_FORMAT, detail = e.message)
    }
    // Hashes the raw bytes, not the parsed catalog, so two bodies that parse alike but differ in
    // whitespace count as different content.
    val sha = Hashing.sha256Hex(bytes)
    when {
      catalog.seq < storedSeq -> {
        log.w("catalog rejected: seq ${catalog.seq} < stored $storedSeq")
        return AcceptResult.Rejected(RejectReason.ROLLBACK, receivedSeq = catalog.seq, storedSeq = storedSeq)
      }
      // Equal seq and equal sha with a cached catalog returns the cached object. With no cached
      // catalog, as when the anchor was read but the cache failed verification, the bytes are
      // written again.
      catalog.seq == storedSeq -> {
        if (sha != storedSha) {
          log.w("catalog rejected: seq ${catalog.seq} reused with different content")
          return AcceptResult.Rejected(RejectReason.SAME_SEQ_DIFFERENT, receivedSeq = catalog.seq, storedSeq = storedSeq)
        }
        val existing = cached
        if (existing != null) {
          return AcceptResult.Accepted(existing, changed = false) // identical, already stored
        }
        // fall through: same seq, hash match, but no cached catalog → persist
      }
    }
    try {
      // Any IOException here, including a failed atomic rename, becomes STORAGE before the fields
      // below change, so memory keeps the previous catalog.
      if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
      // catalog first, then sig, then the seq anchor last: the anchor is written
      // only once both content & sig are durable, so a mid-write crash can never
      // advance `seq` ahead of durable content/sig.
      writeAtomic(catalogFile, bytes)
      // Trimmed before writing, and verify trims as well, so the stored text still verifies on the
      // next load.
      writeAtomic(sigFile, signature.trim().toByteArray(Charsets.US_ASCII))
      // Anchor format is the seq, one space, then the hex sha; ensureLoaded splits it on that
      // space.
      writeAtomic(seqFile, "${catalog.seq} $sha\n".toByteArray(Charsets.US_ASCII))
    } catch (e: IOException) {
      log.w("catalog not stored", e)
      return AcceptResult.Rejected(RejectReason.STORAGE, detail = e.message)
    }
    cached = catalog
    storedSeq = catalog.seq
    storedSha = sha
    log.i("catalog accepted: seq ${catalog.seq}, ${catalog.apps.size} app(s)")
    return AcceptResult.Accepted(catalog, changed = true)
  }

  /**
   * Lazy first-touch load, run while the caller already owns the object lock.
   * Re-verifies the cache against its stored sig and re-parses it to rebuild the
   * in-memory cache *and* the anti-rollback state — the recorded `seq` anchor is
   * compared with the verified cache and the higher value wins. An unreadable
   * anchor counts as seq 0; an unverifiable or unreadable cache is not used.
   */
  private fun ensureLoaded() {
    if (loaded) return
    loaded = true
    // Starts from the anchor and is raised to the verified cache's seq when that is at least as
    // high. For example, anchor 7 and cache 9 give 9 with the cache's sha, while anchor 9 and
    // cache 7 keep 9 and the anchor sha.
    var diskSeq = 0L
    var diskSha: String? = null
    try {
      if (seqFile.isFile) {
        val parts = seqFile.readText(Charsets.US_ASCII).trim().split(' ')
        diskSeq = parts[0].toLong()
        diskSha = parts.getOrNull(1)
      }
    } catch (e: Exception) {
      log.w("seq file unreadable", e)
    }
    try {
      if (catalogFile.isFile && sigFile.isFile) {
        val bytes = catalogFile.readBytes()
        val sig = sigFile.readText(Charsets.US_ASCII)
        if (verifier.verify(bytes, sig)) {
          val cat = CatalogParser.parse(bytes, log)
          cached = cat
          if (cat.seq >= diskSeq) {
            diskSeq = cat.seq
            diskSha = Hashing.sha256Hex(bytes)
          }
        } else {
          log.w("cached catalog fails verification; ignoring it")
        }
      }
    } catch (e: Exception) {
      log.w("cached catalog unreadable", e)
    }
    storedSeq = diskSeq
    storedSha = diskSha
  }

  /** Write via a temp file + atomic rename so a crash can't leave a torn file. */
  private fun writeAtomic(target: File, data: ByteArray) {
    // The temp file sits beside the target so the rename stays on one file system, which
    // ATOMIC_MOVE needs. A .tmp left by a crash is overwritten on the next write.
    val tmp = File(target.parentFile, target.name + ".tmp")
    FileOutputStream(tmp).use { fos ->
      fos.write(data)
      // Syncing before the rename makes the bytes durable before the target name points at them.
      fos.fd.sync()
    }
    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
  }

  companion object {
    // names of the stored files.
    const val CATALOG_NAME = "catalog.json"
    const val SIG_NAME = "catalog.json.sig"
    const val SEQ_NAME = "seq"
  }
}
