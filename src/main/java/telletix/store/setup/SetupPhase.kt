package telletix.store.setup

/** Phase of a full setup run. */
enum class SetupPhase { READY, RUNNING, OPTIMIZING, DONE, FAILED, OPT_FAILED }
