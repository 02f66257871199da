/*
 * Adapts kotlinx suspend functions to the continuation-passing calls that the state machines make,
 * all through bridge. It also holds the async and undispatched starters, exception helpers and
 * log-level checks those machines use. A state passes in its own continuation. If a value comes
 * back, it keeps going; otherwise it returns COROUTINE_SUSPENDED and is resumed with the result
 * later. Internal kotlinx members are reached through the file's suppressions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturnIgnoreTimeout
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Each call below takes the caller's continuation and returns the value, or COROUTINE_SUSPENDED and
// resumes that continuation later.

object Delays {
    /**
     * kotlinx delay returns at once, without suspending, when timeMillis is zero or less.
     */
    fun delay(timeMillis: Long, c: Continuation<*>): Any? = bridge(c) { delay(timeMillis) }
}

/**
 * kotlinx first fails with NoSuchElementException if the flow ends before any element is accepted.
 */
object FlowOps {
    /** The first element of [flow] that [predicate], a suspend (element) -> Boolean, accepts. */
    @Suppress("UNCHECKED_CAST")
    fun awaitFirst(flow: Flow<*>, predicate: Function2<Any?, Any?, Any?>, c: Continuation<*>): Any? =
        bridge(c) { flow.first(predicate as suspend (Any?) -> Boolean) }
}

/**
 * awaitAll fails as soon as any one Deferred fails. An empty list gives an empty list at once.
 */
object AwaitHelpers {
    /** Awaits every Deferred of [list]; the value is the list of their values. */
    @Suppress("UNCHECKED_CAST")
    fun awaitAll(list: List<*>, c: Continuation<*>): Any? = bridge(c) { (list as List<Deferred<Any?>>).awaitAll() }
}

object FutureAwait {
    /**
     * If the waiting coroutine is cancelled, kotlinx cancels future as well. A future made by
     * FutureUtils.wrap takes that cancel in place of its source.
     */
    fun await(future: CompletableFuture<*>, c: Continuation<*>): Any? = bridge(c) { future.await() }
}

/** Awaits a Deferred (a signal, a pending or a deferred result). */
fun Deferred<*>.await(c: Continuation<*>): Any? = bridge(c) { await() }

/** Collects the whole flow into [collector]. */
fun <T> Flow<T>.collect(collector: FlowCollector<T>, c: Continuation<*>): Any? = bridge(c) { collect(collector) }

/** Emits [value] to the flow's collectors. */
fun <T> FlowCollector<T>.emit(value: T, c: Continuation<*>): Any? = bridge(c) { emit(value) }

/**
 * The mask works like default arguments. With mask 3, which ScopedLambda and the tests pass,
 * context and start are ignored, and async gets EmptyCoroutineContext and CoroutineStart.DEFAULT.
 * With mask 0, a null context still falls back to the empty one.
 */
object CoroutineBuilders {
    /**
     * kotlinx async of [block], a suspend CoroutineScope.() -> Any?. Bit 0 of [mask] leaves [context]
     * out, bit 1 [start]; a null one also means the default.
     */
    @Suppress("UNCHECKED_CAST")
    fun async(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: Function2<Any?, Any?, Any?>, mask: Int): Deferred<Any?> =
        scope.async(
            context.takeIf { mask and 1 == 0 } ?: EmptyCoroutineContext,
            start.takeIf { mask and 2 == 0 } ?: CoroutineStart.DEFAULT,
            block as suspend CoroutineScope.() -> Any?
        )
}

/**
 * Both paths cast block to a suspend extension on Any?, so block must accept (receiver,
 * continuation), as a CoroutineLambda does.
 */
object UndispatchedStart {
    /**
     * Runs [block] with [receiver] at once on this thread in [coroutine], a nested scope. Returns the
     * block's value when it and the scope's children finished without suspending, else
     * COROUTINE_SUSPENDED; the scope's continuation is then resumed once block and children are done.
     * With [alwaysThrow] false, a timeout of the scope's own is returned instead of thrown.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun start(coroutine: ScopeCoroutine<Any?>, alwaysThrow: Boolean, receiver: Any?, block: Function2<Any?, Any?, Any?>): Any? =
        if (alwaysThrow) coroutine.startUndispatchedOrReturn(receiver, block as suspend Any?.() -> Any?)
        else coroutine.startUndispatchedOrReturnIgnoreTimeout(receiver, block as suspend Any?.() -> Any?)
}

object Failures {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    /**
     * The message is the two joined as strings, so prefix "got " with a null value gives "got
     * null".
     */
    fun unexpectedValue(prefix: String, value: Any?): Nothing = throw IllegalStateException(prefix + value)

    fun unsupported(): Nothing = throw UnsupportedOperationException()
}

/**
 * isLoggable asks the platform for the tag's log level. isWarnEnabled always checks one fixed tag.
 */
object Logging {
    fun isDebugEnabled(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    fun isWarnEnabled(): Boolean = Log.isLoggable("CXCP", Log.WARN)
}
