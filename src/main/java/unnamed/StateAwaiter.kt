/*
 * Hands out a GatePermit after acquiring the single-permit semaphore gate.
 */
package unnamed

import kotlinx.coroutines.sync.Semaphore

class StateAwaiter {
    @JvmField
    val gate: Semaphore = Semaphore(1)

    suspend fun awaitResult(): GatePermit {
        gate.acquire()
        return GatePermit(gate)
    }
}
