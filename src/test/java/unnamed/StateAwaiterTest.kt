/*
 * Checks that StateAwaiter lets only one caller hold its result at a time: a second awaitResult
 * waits until the first permit is closed.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateAwaiterTest {
    @Test
    fun secondAwaitWaitsForFirstPermit() = runBlocking {
        val awaiter = StateAwaiter()
        val first = awaiter.awaitResult()
        // Started undispatched, the second call runs until it blocks on the gate, before async
        // returns.
        val second = async(start = CoroutineStart.UNDISPATCHED) { awaiter.awaitResult() }
        yield()
        assertFalse(second.isCompleted)
        first.close()
        second.await().close()
        assertTrue(second.isCompleted)
    }
}
