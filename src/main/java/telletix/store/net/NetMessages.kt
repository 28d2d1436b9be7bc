/*
 * Turns a NetException into a UiText, passing the URL, status or message as format arguments. A
 * missing value becomes an empty string, or 0 for the status.
 */
package telletix.store.net

import telletix.store.R
import telletix.store.core.UiText

/** Maps a transport failure to its localized UI message. */
fun NetException.toUiText(): UiText = when (kind) {
    NetError.NOT_HTTPS -> UiText(R.string.err_not_https, url.orEmpty())
    NetError.HOST_NOT_ALLOWED -> UiText(R.string.err_host_not_allowed, url.orEmpty())
    NetError.TOO_MANY_REDIRECTS -> UiText(R.string.err_too_many_redirects)
    NetError.HTTP_STATUS -> UiText(R.string.err_http_status, httpStatus ?: 0)
    NetError.TOO_LARGE -> UiText(R.string.err_too_large)
    NetError.IO -> UiText(R.string.err_network, message.orEmpty())
}
