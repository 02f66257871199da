/*
 * Keeps a use-case session's executor, a closed flag that can be set only once, and a lazily made
 * surface manager. A stop works with the manager's signal, active job and pending config.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Marks a session closed; [markClosed] answers true for the first caller only. */
class CloseFlag : AtomicBoolean() {
    /**
     * compareAndSet makes the check atomic. Of two callers, the first gets true and sets the flag,
     * and the second gets false.
     */
    fun markClosed(): Boolean = compareAndSet(false, true)
}

/** Holds the session's executor and whether it was closed. */
class ExecutorHolder(private val executor: Executor) {
    @JvmField
    val closeFlag = CloseFlag()

    fun executor(): Executor = executor
}

/** Tracks the surfaces of a session; stopping it releases them through [surfaceTracker]. */
class UseCaseSurfaceManager(@JvmField val surfaceTracker: AutoCloseable) {
    @JvmField
    val lock = Any()

    @JvmField
    var stopSignal: CompletableDeferred<Unit>? = null

    @JvmField
    var activeJob: Job? = null

    @JvmField
    var pendingConfig: Any? = null

    /** Ends the stop by completing [stopSignal]. */
    fun finishStop() {
        // With a null signal this does nothing. A second call is harmless, because complete on a
        // finished deferred returns false.
        stopSignal?.complete(Unit)
    }
}

/** A camera session of use cases; closed by [CameraShutdownCoroutine] case 11. */
class UseCaseCameraSession(@JvmField val executorHolder: ExecutorHolder, @JvmField val surfaceManager: Lazy<UseCaseSurfaceManager>) {
    override fun toString(): String = "UseCaseCameraSession@" + Integer.toHexString(hashCode())
}
