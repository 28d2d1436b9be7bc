package telletix.store.catalog

/** Why a signed object was rejected and NOT persisted. Lets callers react (log / quarantine / surface). */
enum class RejectReason {
  /** Signature does not verify → rejected, cache kept. */
  BAD_SIGNATURE,

  /** Signature verifies but the body fails the parse → rejected, cache kept. */
  INVALID_FORMAT,

  /** `seq` lower than stored → an old catalog → rejected, cache kept. */
  ROLLBACK,

  /** Equal `seq` to stored but different content (sha) → rejected (ambiguous). */
  SAME_SEQ_DIFFERENT,

  /** Verified and valid, but persisting to disk failed → NOT accepted, NOT cached. */
  STORAGE,
}
