/*
 * Signals catalog content that cannot be parsed, optionally keeping the underlying cause.
 */
package telletix.store.catalog

class CatalogFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)
