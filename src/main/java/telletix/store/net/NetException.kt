/*
 * An IOException tagged with a NetError kind; without a message, the kind's name is used.
 */
package telletix.store.net

import java.io.IOException

class NetException(
    val kind: NetError,
    val url: String? = null,
    val httpStatus: Int? = null,
    message: String? = null,
    cause: Throwable? = null,
    /** First bytes of an HTTP error body. */
    val body: String? = null,
) : IOException(message ?: kind.name, cause)
