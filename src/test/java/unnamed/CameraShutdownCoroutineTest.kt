/*
 * Drives CameraShutdownCoroutine through each case index the way callers start it, and checks what
 * each body must leave behind. The cases cover graph close, event delivery, backend shutdown, the
 * device-close wait, camera open, signal emit, closer order, capture, session close, awaited
 * results, surface combining and idle release, plus the failure paths. Most tests run in
 * runBlocking and call yield so a started body reaches its first suspension before the test
 * changes state.
 */
package unnamed

import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.view.Surface
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CameraShutdownCoroutineTest {

    /** Starts a body as a caller does. */
    private fun CoroutineScope.start(argument: Any?, caseIndex: Int) =
        CoroutineBuilders.async(this, null, null, CameraShutdownCoroutine(argument, null, caseIndex), 3)

    /**
     * Counts closes, so a test can tell a close that ran once from one that ran twice.
     */
    private class Tracker : AutoCloseable {
        var closed = 0
        override fun close() {
            closed++
        }
    }

    /**
     * The manager is lazy, so it exists only once something reads surfaceManager.
     */
    private fun session(tracker: AutoCloseable, executor: java.util.concurrent.Executor = Executors.newSingleThreadExecutor()) =
        UseCaseCameraSession(ExecutorHolder(executor), lazy { UseCaseSurfaceManager(tracker) })

    @Test
    fun errorPaths() {
        var got: Result<Any?>? = null
        val completion = Continuation<Any?>(EmptyCoroutineContext) { got = it }
        val failure = IllegalArgumentException("boom")
        // A failure resumed into case 9 reaches completion unchanged, through the catch in
        // resumeWith.
        CameraShutdownCoroutine(CompletableDeferred<Int>(), completion, 9).resumeWith(Result.failure(failure))
        assertSame(failure, got!!.exceptionOrNull())

        val lost = CameraShutdownCoroutine(CompletableDeferred<Int>(), completion, 10)
        // Label 5 is not a state case 10 knows, and the test expects the illegal-state message.
        lost.label = 5
        lost.resumeWith(Result.success(Unit))
        assertEquals("call to 'resume' before 'invoke' with coroutine", (got!!.exceptionOrNull() as IllegalStateException).message)

        // A session whose executor is DirectExecutor must make its close fail with
        // UnsupportedOperationException, which reaches the caller through await.
        val unsupported = session(Tracker(), DirectExecutor.instance())
        assertThrows(UnsupportedOperationException::class.java) {
            runBlocking { CoroutineBuilders.async(this, null, null, CameraShutdownCoroutine(null, unsupported), 3).await() }
        }
    }

    @Test
    fun closesGraphOnlyOnceStopped() = runBlocking {
        val graph = CameraGraph()
        var closed = 0
        val body = start(GraphCloser(graph) { closed++ }, 0)
        // yield lets the body start and suspend on the graph state. It must not close while the
        // graph is RUNNING.
        yield()
        assertEquals(0, closed)
        graph.state.value = GraphState.STOPPED
        body.await()
        assertEquals(1, closed)
    }

    @Test
    fun collectsEventsInOrder() = runBlocking {
        val seen = ArrayList<Any?>()
        start(EventSubscriber(flowOf("a", "b"), Consumer { seen.add(it) }), 1).await()
        assertEquals(listOf("a", "b"), seen)
    }

    @Test
    fun shutsDownEveryBackend() = runBlocking {
        val threads = List(2) { HandlerThread("backend$it").apply { start() } }
        val scopes = List(2) { CoroutineScope(Job() + Dispatchers.Default) }
        // Each scope holds a job that ends only by cancellation. If those jobs are both cancelled
        // and completed, case 2 cancelled them and waited for them.
        val work = scopes.map { it.launch { awaitCancellation() } }
        val backends = mapOf("0" to Camera2Backend(CameraThreads(threads[0]), BackendScope(scopes[0])),
            "1" to Camera2Backend(CameraThreads(threads[1]), BackendScope(scopes[1])))
        start(CameraBackends(backends), 2).await()
        assertTrue(work.all { it.isCancelled && it.isCompleted })
        threads.forEach {
            // join waits at most 5000 ms for each quit thread to end.
            it.join(5000)
            assertFalse(it.isAlive)
        }
    }

    @Test
    fun waitsForDeviceCloseThenTwoSeconds() = runBlocking {
        val closed = CompletableDeferred<Unit>()
        val body = start(DeviceCloser(closed), 3)
        yield()
        assertFalse(body.isCompleted)
        val from = System.nanoTime()
        closed.complete(Unit)
        body.await()
        // 2_000_000_000 ns is two seconds, timed from the device close, so the two-second wait
        // must come after the close rather than run alongside it.
        assertTrue(System.nanoTime() - from >= 2_000_000_000L)
    }

    @Test
    fun opensCamera() = runBlocking {
        val state = MutableStateFlow<CameraState>(CameraStateUnknown)
        var released = 0
        val opener = CameraOpener(state) { released++ }
        val body = start(opener, 4)
        yield()
        // While the state is CameraStateUnknown, the open keeps waiting.
        assertFalse(body.isCompleted)
        state.value = CameraStateOpen
        val result = body.await() as OpenResult
        assertSame(opener, result.opener)
        assertNull(result.error)
        assertEquals(0, released)
    }

    @Test
    fun errorAndClosedReleaseTheOpener() = runBlocking {
        val error = RuntimeException("camera")
        for (state in listOf(CameraStateError(error), CameraStateClosed(error))) {
            var released = 0
            // The flow already holds the final state, so the body answers without waiting and must
            // release the opener exactly once.
            val result = start(CameraOpener(MutableStateFlow(state)) { released++ }, 4).await() as OpenResult
            assertNull(result.opener)
            assertSame(error, result.error)
            assertEquals(1, released)
        }
    }

    @Test
    fun emitsDefaultSignalOnce() = runBlocking {
        val emitter = MutableSharedFlow<Signals>()
        val seen = ArrayList<Signals>()
        // A MutableSharedFlow with no replay drops any emit made while nobody collects. So the
        // collector starts undispatched and subscribes before the body emits.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { emitter.collect { seen.add(it) } }
        start(emitter, 5).await()
        // yield gives the collector a turn to store the value before it is cancelled.
        yield()
        collector.cancel()
        assertEquals(listOf(Signals.DEFAULT), seen)
    }

    @Test
    fun closesFirstThenSecondSkippingNull() = runBlocking {
        val order = ArrayList<String>()
        start(CloserPair({ order.add("first") }, { order.add("second") }), 6).await()
        // A null first closer is skipped, so only the second one runs.
        start(CloserPair(null, { order.add("only") }), 6).await()
        assertEquals(listOf("first", "second", "only"), order)
    }

    @Test
    fun runsCapture() = runBlocking {
        var ran = false
        // delay makes the capture suspend, so the body must resume through its continuation before
        // await returns.
        start(CaptureRunner { delay(10); ran = true }, 7).await()
        assertTrue(ran)
    }

    @Test
    fun closesEverySessionOfHost() = runBlocking {
        val trackers = List(2) { Tracker() }
        // Run as a plain suspend block, so that only the body itself waits for the sessions.
        @Suppress("UNCHECKED_CAST")
        val body = CameraShutdownCoroutine(SessionHost(trackers.map { session(it) }), null, 8) as suspend CoroutineScope.() -> Any?
        body(this)
        // Each session's tracker has been closed once by the time the body returns.
        assertEquals(listOf(1, 1), trackers.map { it.closed })
    }

    @Test
    fun awaitsPendingAndDeferredResults() {
        val pending = CompletableDeferred<String>()
        runBlocking {
            val body = start(pending, 9)
            yield()
            // Completing the deferred after yield makes case 9 suspend first and return the value
            // on resume.
            pending.complete("value")
            assertEquals("value", body.await())
        }

        val failed = CompletableDeferred<String>()
        failed.completeExceptionally(IllegalStateException("no result"))
        // Case 10 rethrows the deferred's exception with its message intact.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { start(failed, 10).await() } }
        assertEquals("no result", error.message)
    }

    @Test
    fun closesSessionOnce() = runBlocking {
        val executor = Executors.newSingleThreadExecutor()
        val tracker = Tracker()
        val session = session(tracker, executor)
        val manager = session.surfaceManager.value
        val job = Job()
        manager.activeJob = job
        manager.pendingConfig = "config"
        CoroutineBuilders.async(this, null, null, CameraShutdownCoroutine(null, session), 3).await()
        // After one close, the executor has ended, the active job is cancelled, the surfaces are
        // released once and the pending config is cleared.
        assertTrue(executor.isTerminated)
        assertTrue(job.isCancelled)
        assertEquals(1, tracker.closed)
        assertNull(manager.pendingConfig)

        // A second close of the same session must change nothing.
        CoroutineBuilders.async(this, null, null, CameraShutdownCoroutine(null, session), 3).await()
        assertEquals(1, tracker.closed)
    }

    @Test
    fun combinesSurfaces() = runBlocking {
        val surfaces = List(2) { Surface(SurfaceTexture(it)) }
        val futures = List(2) { CompletableFuture<Surface>() }
        val body = start(futures.map { SurfaceEntry(it) }, 12)
        yield()
        assertFalse(body.isCompleted)
        // Completing the futures out of order still gives the results in entry order.
        futures[1].complete(surfaces[1])
        futures[0].complete(surfaces[0])
        assertEquals(surfaces, body.await())

        val failed = CompletableFuture<Surface>()
        failed.completeExceptionally(RuntimeException("no surface"))
        val entries = listOf(SurfaceEntry(CompletableFuture.completedFuture(surfaces[0])), SurfaceEntry(failed))
        // A failed surface gives null in its place instead of failing the whole result.
        assertEquals(listOf(surfaces[0], null), start(entries, 12).await())
    }

    @Test
    fun releasesOnceWhenIdle() = runBlocking {
        var released = 0
        val idle = IdleReleaser { released++ }
        idle.pendingJob = Job()
        var busyReleased = 0
        val busy = IdleReleaser { busyReleased++ }
        busy.activeCount = 1
        // Two releases on the same idle releaser run its action once and clear pendingJob. A
        // releaser with activeCount 1 never releases.
        listOf(start(idle, 13), start(idle, 13), start(busy, 13)).forEach { it.await() }
        assertEquals(1, released)
        assertNull(idle.pendingJob)
        assertEquals(0, busyReleased)
    }
}
