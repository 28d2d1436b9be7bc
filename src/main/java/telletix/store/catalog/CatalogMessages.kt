/*
 * Maps each catalog rejection reason to a localized UiText, passing the detail text or sequence
 * numbers as format arguments.
 */
package telletix.store.catalog

import telletix.store.R
import telletix.store.core.UiText

/** Mensaje i18n de un rechazo de catálogo. */
internal fun AcceptResult.Rejected.toUiText(): UiText = when (reason) {
    RejectReason.BAD_SIGNATURE -> UiText(R.string.err_catalog_signature)
    RejectReason.INVALID_FORMAT -> UiText(R.string.err_catalog_format, detail.orEmpty())
    // A missing sequence number is shown as 0. The received number is passed before the stored
    // one.
    RejectReason.ROLLBACK -> UiText(R.string.err_catalog_rollback, receivedSeq ?: 0L, storedSeq ?: 0L)
    RejectReason.SAME_SEQ_DIFFERENT -> UiText(R.string.err_catalog_same_seq, receivedSeq ?: 0L)
    RejectReason.STORAGE -> UiText(R.string.err_storage, detail.orEmpty())
}
