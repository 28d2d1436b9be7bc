/*
 * Holds one rollback record and round-trips it through a pipe-separated string, with armedAt
 * written before the file name.
 */
package telletix.store.update

data class RollbackRecord(
  val pkg: String,
  val fromVersion: Long,
  val toVersion: Long,
  val file: String,
  val armedAt: Long = 0L,
) {
  fun encode(): String = listOf(pkg, fromVersion, toVersion, armedAt, file).joinToString("|")

  companion object {
    // Returns null for null input, fewer than five fields, or any version or armedAt that is not a
    // number.
    fun decode(s: String?): RollbackRecord? {
      if (s == null) return null
      // The file name is last, so limiting the split keeps any '|' inside it.
      val parts = s.split("|", limit = 5)
      if (parts.size != 5) return null
      return RollbackRecord(
        pkg = parts[0],
        fromVersion = parts[1].toLongOrNull() ?: return null,
        toVersion = parts[2].toLongOrNull() ?: return null,
        file = parts[4],
        armedAt = parts[3].toLongOrNull() ?: return null,
      )
    }
  }
}
