/*
 * Enumerates the status labels a chip can show for an item.
 */
package telletix.store.ui.components

enum class ChipKind { New, Update, Installed }
