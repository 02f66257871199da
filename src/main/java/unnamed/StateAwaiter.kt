package unnamed

class StateAwaiter {
    @JvmField
    val gate: AsyncGate = AsyncGate()

    /**
     * Suspends until the gate is acquired. The permit wraps the same gate.
     */
    suspend fun awaitResult(): GatePermit {
        gate.acquire()
        return GatePermit(gate)
    }
}
