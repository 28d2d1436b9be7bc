package telletix.store.setup

import telletix.store.install.InstallError

/** One step: the item plus its current status and an optional install error. */
data class SetupStepState(
    val item: SetupItem,
    val status: StepStatus,
    val error: InstallError? = null,
)
