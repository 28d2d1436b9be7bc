package telletix.store.update

import kotlinx.coroutines.delay

/** Waits [ms], then runs one evaluation with its default argument. */
private suspend fun scheduleEvaluation(ms: Long, updater: AutoUpdater) { delay(ms); updater.evaluate() }
