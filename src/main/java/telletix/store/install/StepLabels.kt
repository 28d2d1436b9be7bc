/*
 * Maps every Step to its string resource; the when is exhaustive, so adding a Step will not
 * compile until it gets a label here.
 */
package telletix.store.install

import telletix.store.R

/** Rótulo localizado de cada [Step]. */
val Step.labelRes: Int
    get() = when (this) {
        Step.QUEUED -> R.string.step_queued
        Step.DOWNLOAD -> R.string.step_download
        Step.VERIFY_SHA -> R.string.step_verify_sha
        Step.VERIFY_SIGNER -> R.string.step_verify_signer
        Step.INSTALL -> R.string.step_install
        Step.GRANT -> R.string.step_grant
        Step.UNINSTALL -> R.string.step_uninstall
        Step.DONE -> R.string.step_done
        Step.ERROR -> R.string.step_error
    }
