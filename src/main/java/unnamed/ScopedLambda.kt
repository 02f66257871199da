/*
 * Describes camera backends and session hosts, plus a scoped suspend block that shuts them down.
 * invoke hands the block its CoroutineScope, which create stores in scope. Case 12 starts one
 * close per session as children of that scope and returns. Case 0 cancels the backend's other
 * jobs, waits for them, and resumes through label 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.os.HandlerThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** The camera backends by id. */
class CameraBackends(@JvmField val backends: Map<*, Camera2Backend>)

class Camera2Backend(@JvmField val threads: CameraThreads, @JvmField val backendScope: BackendScope)

class CameraThreads(@JvmField val handlerThread: HandlerThread)

class BackendScope(@JvmField val scope: CoroutineScope)

object Threads {
    /**
     * quitSafely lets messages that are already due run before the looper stops, after which the
     * thread can end.
     */
    fun quit(thread: HandlerThread) {
        thread.quitSafely()
    }
}

/** Holds the use-case camera sessions to close together. */
class SessionHost(@JvmField val sessions: List<UseCaseCameraSession>)

/**
 * Suspend block run in a scope, in the shape of [CameraShutdownCoroutine]: case 0 shuts a
 * [Camera2Backend] down, case 12 starts the close of each session of a [SessionHost].
 */
class ScopedLambda(@JvmField val argument: Any?, completion: Continuation<*>?, @JvmField val caseIndex: Int) : CoroutineLambda(2, completion) {

    @JvmField
    var label: Int = 0

    /** The scope this run received. */
    @JvmField
    var scope: Any? = null

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<*> {
        val lambda = ScopedLambda(argument, continuation, caseIndex)
        lambda.scope = value
        return lambda
    }

    override fun invokeSuspend(o: Any?): Any? {
        if (caseIndex == 12) {
            Result<Any?>(o).throwOnFailure()
            for (session in (argument as SessionHost).sessions) {
                // Each close runs as an async child with the default context and start. This
                // returns Unit without waiting, so the owner of scope decides when the closes must
                // be done.
                CoroutineBuilders.async(scope as CoroutineScope, null, null, CameraShutdownCoroutine(null, session), 3)
            }
            return Unit
        }
        when (label) {
            0 -> {
                Result<Any?>(o).throwOnFailure()
                // Cancels the work still running in the backend's scope, all but this shutdown.
                val own = context[Job]
                // toList takes a snapshot of the children, because the sequence changes as jobs
                // complete during the cancels.
                val others = (argument as Camera2Backend).backendScope.scope.coroutineContext[Job]!!.children.filter { it !== own }.toList()
                // label is set before the call so that a resume lands in case 1. Any failure from
                // the cancels is rethrown there and reaches completion.
                label = 1
                if (bridge(this) { others.forEach { it.cancelAndJoin() } } === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                Result<Any?>(o).throwOnFailure()
            }
            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
            }
        }
        return Unit
    }
}
