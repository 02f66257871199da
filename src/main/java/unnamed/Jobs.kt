/*
 * Carries the inputs of several shutdown steps: two closers to run in order, a capture to run, and
 * an idle releaser. The releaser's released flag, active count and pending job decide whether its
 * action runs.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation

/** Closes [first], then [second]; a null one is skipped. */
class CloserPair(@JvmField val first: AutoCloseable?, @JvmField val second: AutoCloseable?)

/** Runs one capture. */
class CaptureRunner(@JvmField val capture: suspend () -> Unit) {
    companion object {
        fun run(runner: CaptureRunner, c: Continuation<*>): Any? = bridge(c) { runner.capture() }
    }
}

fun interface Callback {
    fun run()
}

/** Runs [releaseAction] once when nothing has been active for a while. */
class IdleReleaser(@JvmField val releaseAction: Callback) {
    @JvmField
    val lock = Any()

    @JvmField
    var released = false

    @JvmField
    var activeCount = 0

    @JvmField
    var pendingJob: Job? = null
}
