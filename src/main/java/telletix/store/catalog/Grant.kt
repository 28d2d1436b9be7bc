/*
 * Maps the string keys in a catalog's grants list to fixed bundles of runtime-permission, app-op
 * and device-idle whitelist actions. Each entry carries its key and actions. fromKey looks up one
 * key, and resolve splits a whole list into recognised grants and leftover keys.
 */
package telletix.store.catalog

/**
 * The closed vocabulary of abilities the catalog may request. Each one expands
 * to a list of [GrantAction]s: runtime permissions, app ops or a device-idle
 * whitelist entry. Keys outside this vocabulary are not granted; [resolve]
 * reports them as ignored.
 *
 * [fromKey] maps the catalog's `grants[]` string to a grant. [resolve] filters a
 * catalog's `grants[]` through it, de-duplicated against the known set.
 */
enum class Grant(val key: String, val actions: List<GrantAction>) {
  // app ops and device-idle actions (not runtime permissions).
  OVERLAY("overlay", listOf(GrantAction.AppOp("OP_SYSTEM_ALERT_WINDOW"))),
  PIP("pip", listOf(GrantAction.AppOp("OP_PICTURE_IN_PICTURE"))),
  BACKGROUND(
    "background",
    listOf(
      GrantAction.DeviceIdleWhitelist,
      GrantAction.AppOp("OP_RUN_IN_BACKGROUND"),
    ),
  ),

  // runtime permissions.
  STORAGE(
    "storage",
    listOf(
      GrantAction.RuntimePermission("android.permission.READ_EXTERNAL_STORAGE"),
      GrantAction.RuntimePermission("android.permission.WRITE_EXTERNAL_STORAGE"),
    ),
  ),
  LOCATION(
    "location",
    listOf(
      GrantAction.RuntimePermission("android.permission.ACCESS_FINE_LOCATION"),
      GrantAction.RuntimePermission("android.permission.ACCESS_COARSE_LOCATION"),
    ),
  ),
  MICROPHONE("microphone", listOf(GrantAction.RuntimePermission("android.permission.RECORD_AUDIO"))),
  ;

  companion object {
    /** The grant for a catalog `grants[]` key, or null if unknown. */
    fun fromKey(key: String): Grant? = entries.firstOrNull { it.key == key }

    /**
     * Resolve a catalog's raw `grants[]` into the known, de-duplicated grant set
     * plus the keys we did not recognise. Both lists follow the order of [keys];
     * a repeated known key appears once.
     */
    fun resolve(keys: List<String>): Resolved {
      val known = LinkedHashSet<Grant>()
      val unknown = ArrayList<String>()
      // The LinkedHashSet drops repeated grants but keeps first-seen order, while unknown keys are
      // kept as given, repeats included. For example, ["pip", "x", "overlay", "pip", "x"] gives
      // grants [PIP, OVERLAY] and ignored ["x", "x"].
      for (key in keys) {
        val grant = fromKey(key)
        if (grant != null) known.add(grant) else unknown.add(key)
      }
      return Resolved(known.toList(), unknown)
    }
  }

  /** Result of [resolve]: the recognised grants (deduped) and the ignored raw keys. */
  data class Resolved(val grants: List<Grant>, val ignored: List<String>)
}
