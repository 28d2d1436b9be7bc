/*
 * Holds an immutable snapshot of the setup screen. Its counts and lookups are recomputed from
 * steps and opt on every read.
 */
package telletix.store.setup

/**
 * State of the setup screen: the current phase, the install steps, the
 * optimization rows and the footer flags [waitPark] and [optIncomplete].
 */
data class SetupState(
    val phase: SetupPhase = SetupPhase.READY,
    val steps: List<SetupStepState> = emptyList(),
    val opt: List<OptRow> = emptyList(),
    val waitPark: Boolean = false,
    val optIncomplete: Boolean = false,
) {
    val doneCount: Int get() = steps.count { it.status == StepStatus.DONE }
    val active: SetupStepState? get() = steps.firstOrNull { it.status == StepStatus.ACTIVE }
    val failed: SetupStepState? get() = steps.firstOrNull { it.status == StepStatus.FAILED }
    /**
     * Failed optimization rows count as finished, so optDone reaches opt.size once every row is
     * DONE or FAILED.
     */
    val optDone: Int get() = opt.count { it.status == OptStatus.DONE || it.status == OptStatus.FAILED }
}
