/*
 * Gives hand-written state machines the calling shape of Kotlin suspend lambdas, so kotlinx can
 * call them and resume them. A template instance, often built with a null completion, only makes
 * runs: invoke calls create to get a fresh instance bound to the caller's continuation, then
 * starts it with Unit. Each later resume goes back through resumeWith. A state calls a real
 * suspend function through bridge, which also tells it whether that function suspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Base of the hand-written suspend lambdas. One instance is the continuation of one run: resuming it
 * re-enters [invokeSuspend] with the raw result, and what that returns, or throws, goes to [completion].
 * As a Function2 of (receiver or argument, continuation) -> value or [COROUTINE_SUSPENDED], it can be
 * handed to kotlinx as a suspend function.
 */
abstract class CoroutineLambda(@JvmField val arity: Int, completion: Continuation<*>?) : Continuation<Any?>, Function2<Any?, Any?, Any?> {

    /**
     * This is null only on templates. context and resumeWith both dereference it, so they work
     * only on instances made by create.
     */
    @JvmField
    @Suppress("UNCHECKED_CAST")
    val completion: Continuation<Any?>? = completion as Continuation<Any?>?

    override val context: CoroutineContext
        get() = completion!!.context

    /** Starts one run: a fresh instance from [create], with [value] and the continuation [completion]. */
    override fun invoke(value: Any?, completion: Any?): Any? = (create(value, completion as Continuation<*>) as CoroutineLambda).invokeSuspend(Unit)

    /** Makes the instance that runs once with [value] as its receiver or argument. */
    abstract fun create(value: Any?, continuation: Continuation<*>): Continuation<*>

    /** Runs the state machine from its label; [o] is the raw result it is resumed with. */
    abstract fun invokeSuspend(o: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        // result.value is the raw slot: it holds the value on success and the failure wrapper
        // otherwise. So each state first rebuilds a Result and calls throwOnFailure.
        val outcome = try {
            val value = invokeSuspend(result.value)
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

/**
 * The one bridge from a state machine to a kotlinx suspend function: runs [block] at once and returns
 * its value, or [COROUTINE_SUSPENDED] and later resumes [continuation] with the value or failure.
 */
@Suppress("UNCHECKED_CAST")
internal fun bridge(continuation: Continuation<*>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)
