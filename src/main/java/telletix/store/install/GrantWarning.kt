/*
 * Pairs a failed grant with its action label and error text.
 */
package telletix.store.install

import telletix.store.catalog.Grant

data class GrantWarning(val grant: Grant, val action: String, val detail: String)
