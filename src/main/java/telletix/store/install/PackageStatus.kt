/*
 * Pairs a numeric status code with an optional message.
 */
package telletix.store.install

data class PackageStatus(val status: Int, val message: String?)
