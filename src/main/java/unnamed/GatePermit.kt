/*
 * Wraps a taken semaphore permit, so that closing it gives the permit back.
 */
package unnamed

import kotlinx.coroutines.sync.Semaphore

/** Holds the gate taken by [StateAwaiter.awaitResult]; closing it frees the gate. */
class GatePermit(@JvmField val gate: Semaphore) : AutoCloseable {
    override fun close() {
        gate.release()
    }
}
