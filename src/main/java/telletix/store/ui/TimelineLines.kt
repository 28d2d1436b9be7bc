/*
 * Holds two optional integers, active and failed, both null by default; the class is private to
 * this file.
 */
package telletix.store.ui

private data class TimelineLines(val active: Int? = null, val failed: Int? = null)
