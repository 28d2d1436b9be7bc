/*
 * Enumerates the three visual weights a button can be drawn with.
 */
package telletix.store.ui.components

enum class BtnStyle { Primary, Secondary, Ghost }
