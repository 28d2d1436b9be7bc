package telletix.store.setup

/** Status of a single setup step. */
enum class StepStatus { PENDING, ACTIVE, DONE, FAILED }
