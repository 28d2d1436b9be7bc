package telletix.store.net

/** Typed failure categories; the UI maps these to localized messages. */
enum class NetError { NOT_HTTPS, HOST_NOT_ALLOWED, TOO_MANY_REDIRECTS, HTTP_STATUS, TOO_LARGE, IO }
