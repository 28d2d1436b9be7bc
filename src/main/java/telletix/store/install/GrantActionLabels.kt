/*
 * Builds short display labels for grant steps by trimming the appop prefix or the permission
 * namespace.
 */
package telletix.store.install

import telletix.store.catalog.GrantAction

/** A short human label for a grant step: `appop PROJECT_MEDIA`, `READ_PHONE_STATE`, … */
fun GrantAction.describe(): String = when (this) {
    is GrantAction.AppOp -> "appop " + opField.removePrefix("OP_")
    is GrantAction.RuntimePermission -> permission.substringAfterLast('.')
    GrantAction.DeviceIdleWhitelist -> "deviceidle whitelist"
}
