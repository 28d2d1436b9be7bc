package telletix.store.install

/** Fases de uma operação, cada uma com rótulo em [labelRes]. */
enum class Step { QUEUED, DOWNLOAD, VERIFY_SHA, VERIFY_SIGNER, INSTALL, GRANT, UNINSTALL, DONE, ERROR }
