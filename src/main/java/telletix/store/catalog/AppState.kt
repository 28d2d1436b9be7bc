/*
 * Classifies a catalog app by comparing its installed and catalog version codes.
 */
package telletix.store.catalog

/** То, как каталог сравнивается с установленным. */
enum class AppState {
  NOT_INSTALLED,
  /** Установлена версия ниже каталожной — обновление доступно. */
  UPDATE_AVAILABLE,
  INSTALLED;

  companion object {
    /** Установлено выше каталога — считаем INSTALLED. */
    fun of(installedVersionCode: Long?, catalogVersionCode: Long): AppState =
        when {
          installedVersionCode == null -> NOT_INSTALLED
          // The check is strict, so installed 5 against catalog 7 gives UPDATE_AVAILABLE, while 7
          // or 9 gives INSTALLED.
          installedVersionCode < catalogVersionCode -> UPDATE_AVAILABLE
          else -> INSTALLED
        }
  }
}
