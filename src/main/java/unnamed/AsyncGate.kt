package unnamed

import kotlinx.coroutines.sync.Semaphore

/** A suspending gate with one permit. */
class AsyncGate : Semaphore by Semaphore(1)

/** Holds the gate taken by [StateAwaiter.awaitResult]; closing it frees the gate. */
class GatePermit(@JvmField val gate: AsyncGate) : AutoCloseable {
    override fun close() {
        gate.release()
    }
}
