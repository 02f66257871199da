/*
 * Runs one of several suspend bodies, chosen by caseIndex, on the object held in argument. Most
 * bodies are shutdown or close steps: waiting for a state, closing executors and surfaces,
 * awaiting deferreds or futures, and releasing after an idle delay. invoke casts its inputs and
 * calls create, which builds a fresh instance with the same caseIndex and argument bound to the
 * given continuation. invoke then starts that instance through invokeSuspend with Unit. The label
 * field records where each body paused, so that re-entering invokeSuspend continues after the last
 * suspending call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

// Suspend lambda body shared by several call sites; caseIndex selects which body runs
// and argument holds the object that body works on.
class CameraShutdownCoroutine : CoroutineLambda, Function2<Any?, Any?, Any?> {

    /**
     * Resume point, which is 0 on first entry. Each body sets it to 1 or 2 just before a
     * suspending call, so re-entry with that call's result skips to the code after it. Any other
     * value reaches the illegal-state branch.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction. It selects both the cast in create and the body in invokeSuspend; any
     * value other than 0 to 12 runs the idle-release body.
     */
    @JvmField
    val caseIndex: Int

    /**
     * The object the chosen body works on. Its required type depends on caseIndex: for example
     * GraphCloser for 0, Deferred for 9 and 10, and UseCaseCameraSession for 11. A mismatched type
     * fails at the cast.
     */
    @JvmField
    val argument: Any?

    override fun invoke(value: Any?, completion: Any?): Any? {
        // value must be a CoroutineScope and completion a Continuation, or these casts throw
        // ClassCastException.
        val scope = value as CoroutineScope
        val continuation = completion as Continuation<*>
        // A new instance is created for each invoke, so this instance's label is never advanced
        // here. The result is either COROUTINE_SUSPENDED or the chosen body's final value.
        return (this.create(scope, continuation) as CameraShutdownCoroutine).invokeSuspend(Unit)
    }

    /**
     * The value parameter is unused; only caseIndex, argument and the continuation carry over.
     * Each case casts argument first, so a wrong type fails here rather than later in
     * invokeSuspend.
     */
    override fun create(value: Any?, continuation: Continuation<*>): Continuation<*> {
        return when (caseIndex) {
            0 -> CameraShutdownCoroutine(argument as GraphCloser, continuation, 0)
            1 -> CameraShutdownCoroutine(argument as EventSubscriber, continuation, 1)
            2 -> CameraShutdownCoroutine(argument as CameraBackends, continuation, 2)
            3 -> CameraShutdownCoroutine(argument as DeviceCloser, continuation, 3)
            4 -> CameraShutdownCoroutine(argument as CameraOpener, continuation, 4)
            5 -> CameraShutdownCoroutine(argument as MutableSharedFlow<Signals>, continuation, 5)
            6 -> CameraShutdownCoroutine(argument as CloserPair, continuation, 6)
            7 -> CameraShutdownCoroutine(argument as CaptureRunner, continuation, 7)
            8 -> CameraShutdownCoroutine(argument as SessionHost, continuation, 8)
            9 -> CameraShutdownCoroutine(argument as Deferred<*>, continuation, 9)
            10 -> CameraShutdownCoroutine(argument as Deferred<*>, continuation, 10)
            // Case 11 goes through the session constructor, which sets caseIndex to 11 itself.
            11 -> CameraShutdownCoroutine(continuation, argument as UseCaseCameraSession)
            12 -> CameraShutdownCoroutine(argument as List<*>, continuation, 12)
            else -> CameraShutdownCoroutine(argument as IdleReleaser, continuation, 13)
        }
    }

    /**
     * o is the resume value: Unit on first entry, otherwise the outcome of the suspending call the
     * body paused on. Returning COROUTINE_SUSPENDED pauses the body; any other return is its final
     * result.
     */
    override fun invokeSuspend(o: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val closer = argument as GraphCloser
                when (label) {
                    0 -> {
                        // Rethrows if o carries a failure, so an error delivered on entry stops
                        // the body before it does any work.
                        Result<Any?>(o).throwOnFailure()
                        val state = closer.graph.state
                        val matcher = StateMatcher(2, null, 0)
                        label = 1
                        // Suspends until the graph's state flow yields a value accepted by the
                        // matcher. On resume, branch 1 checks for failure and falls through to
                        // onClosed.
                        if (FlowOps.awaitFirst(state, matcher, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        // Reached when label is neither 0 nor 1, meaning the instance was resumed
                        // without a matching suspension.
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Runs only after the awaited state arrived, whether the wait finished at once or
                // after a resume.
                closer.onClosed.run()
                return Unit
            }
            1 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val subscriber = argument as EventSubscriber
                        val events = subscriber.events
                        val collector = EventCollector(1, subscriber)
                        label = 1
                        // Returns Unit only once collection of the events flow ends; until then
                        // the body stays suspended in collect.
                        if (events.collect(collector, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            2 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val cameraBackends = argument as CameraBackends
                        // label is set before the loop, so a suspension inside awaitAll resumes
                        // into branch 1.
                        label = 1
                        Log.d("CXCP", "CameraBackends#shutdown")
                        val backends = cameraBackends.backends
                        // Sized to the map, with one Deferred per backend entry.
                        val list = ArrayList<Any?>(backends.size)
                        for (entry in backends.entries) {
                            val backend = entry.value
                            Log.d("CXCP", "Camera2Backend#shutdownAsync")
                            // For each backend, the handler thread is quit first, then an async
                            // shutdown task is started in that backend's own scope. The tasks can
                            // run concurrently, and awaitAll waits for the whole list.
                            Threads.quit(backend.threads.handlerThread)
                            list.add(CoroutineBuilders.async(backend.backendScope.scope, null, null, ScopedLambda(backend, null, 0), 3))
                        }
                        if (AwaitHelpers.awaitAll(list, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            3 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val closed = (argument as DeviceCloser).closed
                        label = 1
                        // Waits for the device's closed signal before the delay below.
                        if (closed.await(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    // Resuming after the delay returns straight away, without waiting on the
                    // closed signal a second time.
                    2 -> {
                        Result<Any?>(o).throwOnFailure()
                        return Unit
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                label = 2
                // Second pause: a delay of 2000 after the device reported closed.
                if (Delays.delay(2000L, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return Unit
            }
            4 -> {
                val opener = argument as CameraOpener
                var result = o
                when (label) {
                    0 -> {
                        Result<Any?>(result).throwOnFailure()
                        val state = opener.state
                        val matcher = StateMatcher(2, null, 2)
                        label = 1
                        // result ends up holding the matched CameraState, whether awaitFirst
                        // returned it directly or it arrived later through o.
                        result = FlowOps.awaitFirst(state, matcher, this)
                        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(result).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                var openResult: Any? = null
                // Open yields an OpenResult wrapping the opener. Error and Closed release the
                // opener and carry their error. Unknown releases the opener, then reports an
                // unexpected value, leaving openResult null.
                when (val cameraState = result as CameraState) {
                    is CameraStateOpen -> {
                        openResult = OpenResult(opener)
                    }
                    is CameraStateError -> {
                        opener.release()
                        openResult = OpenResult(error = cameraState.error)
                    }
                    is CameraStateClosed -> {
                        opener.release()
                        openResult = OpenResult(error = cameraState.closeError)
                    }
                    is CameraStateUnknown -> {
                        opener.release()
                        Failures.unexpectedValue("Unexpected CameraState: ", cameraState)
                    }
                }
                return openResult
            }
            5 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val emitter = argument as MutableSharedFlow<Signals>
                        label = 1
                        // Emits one DEFAULT signal; emit on a MutableSharedFlow can suspend until
                        // subscribers have room, and the body returns Unit once it completes.
                        if (emitter.emit(Signals.DEFAULT, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            6 -> {
                val pair = argument as CloserPair
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        // first is closed before second, and each is skipped when null. If first
                        // is null, label stays 0 and control goes straight on to second.
                        val first = pair.first
                        if (first != null) {
                            label = 1
                            if (first.close() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    // Resuming after second's close returns immediately, so first is not closed
                    // again.
                    2 -> {
                        Result<Any?>(o).throwOnFailure()
                        return Unit
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val second = pair.second
                if (second != null) {
                    label = 2
                    if (second.close() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }
            7 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val runner = argument as CaptureRunner
                        label = 1
                        // The runner is run to completion before the body returns Unit.
                        if (CaptureRunner.run(runner, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            8 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        val host = argument as SessionHost
                        label = 1
                        val lambda = ScopedLambda(host, null, 12)
                        // The lambda runs inside a ScopeCoroutine that shares this coroutine's
                        // context and uses this as its continuation. This body continues only when
                        // that scoped block returns.
                        val coroutine = ScopeCoroutine(context, this)
                        if (UndispatchedStart.start(coroutine, true, coroutine, lambda) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            9 -> {
                var result = o
                when (label) {
                    0 -> {
                        Result<Any?>(result).throwOnFailure()
                        // Cases 9 and 10 do the same thing: await the deferred and return its
                        // value. Deferred.await rethrows if the deferred failed or was cancelled.
                        val pending = argument as Deferred<*>
                        label = 1
                        result = pending.await(this)
                        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(result).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        // On an unexpected label the body returns null as its result.
                        result = null
                    }
                }
                return result
            }
            10 -> {
                var result = o
                when (label) {
                    0 -> {
                        Result<Any?>(result).throwOnFailure()
                        val deferred = argument as Deferred<*>
                        label = 1
                        result = deferred.await(this)
                        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(result).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                }
                return result
            }
            11 -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        // The argument's string form is built only when debug logging for the tag
                        // is on.
                        if (Logging.isDebugEnabled("CXCP")) {
                            Log.d("CXCP", "Closing " + argument)
                        }
                        val holder = (argument as UseCaseCameraSession).executorHolder
                        // The executor is shut down only when markClosed returns true; otherwise
                        // this step is skipped and the surface manager is still stopped.
                        if (holder.closeFlag.markClosed()) {
                            val executor = holder.executor()
                            // An AutoCloseable executor is closed through close(). Anything else
                            // must be an ExecutorService, which is shut down by hand below.
                            if (executor is AutoCloseable) {
                                executor.close()
                            } else {
                                if (executor !is ExecutorService) {
                                    // An executor that is neither AutoCloseable nor an
                                    // ExecutorService fails the close as unsupported.
                                    Failures.unsupported()
                                    return null
                                }
                                val service = executor
                                // The shared common ForkJoinPool is left running.
                                if (service !== ForkJoinPool.commonPool()) {
                                    var terminated = service.isTerminated
                                    if (!terminated) {
                                        // shutdown stops new tasks, then the loop waits in one-day
                                        // steps until the service terminates. The first interrupt
                                        // triggers shutdownNow; later ones only repeat the wait.
                                        service.shutdown()
                                        var interrupted = false
                                        while (!terminated) {
                                            try {
                                                terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                                            } catch (e: InterruptedException) {
                                                if (!interrupted) {
                                                    service.shutdownNow()
                                                    interrupted = true
                                                }
                                            }
                                        }
                                        if (interrupted) {
                                            // Restores the interrupt flag swallowed during the
                                            // wait, so code further up can still see it.
                                            Thread.currentThread().interrupt()
                                        }
                                    }
                                }
                            }
                        }

                        val manager = (argument as UseCaseCameraSession).surfaceManager.value
                        // The check and the set happen under the manager's lock. If a stop is
                        // already in progress, its existing signal is reused, so concurrent
                        // closers await the same stop.
                        val stopSignal: CompletableDeferred<Unit> = synchronized(manager.lock) {
                            val current = manager.stopSignal
                            if (current != null) {
                                if (Logging.isWarnEnabled()) {
                                    Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                                }
                                current
                            } else {
                                val job = manager.activeJob
                                if (job != null) {
                                    // A fresh stop cancels any active job, closes the surface
                                    // tracker and clears the pending config before publishing a
                                    // new signal.
                                    job.cancel(null)
                                }
                                manager.surfaceTracker.close()
                                manager.pendingConfig = null
                                val signal = CompletableDeferred<Unit>()
                                // The signal is stored before finishStop is called, so any later
                                // close that enters the lock finds it and does not repeat the
                                // teardown.
                                manager.stopSignal = signal
                                manager.finishStop()
                                signal
                            }
                        }

                        label = 1
                        // Suspends until the stop signal is completed; a signal that is already
                        // complete lets await return without suspending.
                        if (stopSignal.await(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            12 -> {
                var result = o
                when (label) {
                    0 -> {
                        Result<Any?>(result).throwOnFailure()
                        val iterable = argument as List<*>
                        val list = ArrayList<Any?>(CollectionUtils.sizeOrDefault(iterable))
                        for (item in iterable) {
                            // Each item must be a SurfaceEntry. Its surface future is wrapped, and
                            // all the wrapped futures are combined and awaited together.
                            list.add(FutureUtils.wrap((item as SurfaceEntry).surfaceFuture()))
                        }
                        val combined = CombinedFuture(list, false, DirectExecutor.instance())
                        label = 1
                        // The combined future's outcome becomes this body's return value.
                        result = FutureAwait.await(combined, this)
                        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(result).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                }
                return result
            }
            else -> {
                when (label) {
                    0 -> {
                        Result<Any?>(o).throwOnFailure()
                        label = 1
                        // Waits for a delay of 1000 before deciding whether to release.
                        if (Delays.delay(1000L, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        Result<Any?>(o).throwOnFailure()
                    }
                    else -> {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val releaser = argument as IdleReleaser
                synchronized(releaser.lock) {
                    // Releases only if it has not already been released and activeCount is zero
                    // when the lock is held. Otherwise the body returns Unit and does nothing.
                    if (releaser.released || releaser.activeCount != 0) {
                        return Unit
                    }
                    releaser.pendingJob = null
                    // released is set under the lock before releaseAction runs outside it, so a
                    // second pass finds released true and skips.
                    releaser.released = true
                }
                releaser.releaseAction.run()
                return Unit
            }
        }
    }

    // Constructors
    constructor(continuation: Continuation<*>?, session: UseCaseCameraSession) : super(2, continuation) {
        // Used by create for case 11, binding a session as the argument.
        this.caseIndex = 11
        this.argument = session
    }

    /**
     * The general form: the caller supplies both the index and an argument of the type that index
     * expects.
     */
    constructor(argument: Any?, continuation: Continuation<*>?, caseIndex: Int) : super(2, continuation) {
        this.caseIndex = caseIndex
        this.argument = argument
    }
}
