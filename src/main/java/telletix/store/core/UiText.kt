/*
 * Pairs a string resource id with format arguments and shortens long hash strings for display.
 */
package telletix.store.core

import androidx.annotation.StringRes

// Texto de UI diferido: un recurso + args que se resuelve contra los
// strings traducidos vigentes al mostrarse.
data class UiText(@StringRes val id: Int, val args: List<Any> = emptyList()) {
    /**
     * Copies the varargs into a list, so both constructors give equal instances for the same
     * values.
     */
    constructor(id: Int, vararg args: Any) : this(id, args.toList())
}

/** Trunca un hash para mostrar (16 primeros caracteres + elipsis). */
fun shortHex(hex: String): String = if (hex.length > 16) hex.take(16) + "…" else hex
