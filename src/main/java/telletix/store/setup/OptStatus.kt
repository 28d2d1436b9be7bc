/*
 * Per-package optimize states; optStatusOf produces every state except PENDING.
 */
package telletix.store.setup

enum class OptStatus { PENDING, ACTIVE, DONE, FAILED }
