/*
 * Gives each Grant a string resource for display. The when has no else branch, so a new Grant
 * entry will not compile until it gets a label here.
 */
package telletix.store.catalog

import androidx.annotation.StringRes
import telletix.store.R

/** User-facing label resource for each grant. */
@get:StringRes
val Grant.labelRes: Int
  get() = when (this) {
    Grant.OVERLAY -> R.string.grant_overlay
    Grant.PIP -> R.string.grant_pip
    Grant.BACKGROUND -> R.string.grant_background
    Grant.STORAGE -> R.string.grant_storage
    Grant.LOCATION -> R.string.grant_location
    Grant.MICROPHONE -> R.string.grant_microphone
  }
