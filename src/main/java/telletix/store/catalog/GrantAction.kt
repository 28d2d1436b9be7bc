package telletix.store.catalog

/**
 * One concrete, per-install action a [Grant] expands to. Kept as data (not
 * side-effecting code) so the grant<->action mapping is unit-testable without
 * Android.
 */
sealed interface GrantAction {
  /** A runtime permission to grant. */
  data class RuntimePermission(val permission: String) : GrantAction

  /** An app op, named by its `AppOpsManager` field. */
  data class AppOp(val opField: String) : GrantAction

  /** Device-idle whitelist entry — exempt from battery optimisations. */
  data object DeviceIdleWhitelist : GrantAction
}
