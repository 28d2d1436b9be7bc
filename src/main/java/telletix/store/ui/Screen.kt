/*
 * Names the three top-level screens of the store UI.
 */
package telletix.store.ui

enum class Screen { APPS, UPDATES, SETUP }
