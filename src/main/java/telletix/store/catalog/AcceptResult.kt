/*
 * Outcome of accepting a catalog: the accepted catalog with a changed flag, or a rejection with a
 * reason, optional detail and both seq values when known.
 */
package telletix.store.catalog

/** Результат шага принятия каталога. */
sealed interface AcceptResult {
  /** [changed] = каталог изменился. */
  data class Accepted(val catalog: Catalog, val changed: Boolean) : AcceptResult

  data class Rejected(
      val reason: RejectReason,
      val detail: String? = null,
      /** seq присланного документа, если известен. */
      val receivedSeq: Long? = null,
      /** seq действующего документа, если известен. */
      val storedSeq: Long? = null,
  ) : AcceptResult
}
