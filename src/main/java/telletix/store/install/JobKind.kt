package telletix.store.install

/** What a job does when it runs. */
enum class JobKind { INSTALL, UPDATE, UNINSTALL }
