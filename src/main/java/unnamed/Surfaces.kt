/*
 * Future helpers for waiting on surfaces. Entries hand out their surface future, CombinedFuture
 * gathers many futures in input order, and DirectExecutor runs callbacks inline.
 */
package unnamed

import android.view.Surface
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/** A surface that becomes available later. */
class SurfaceEntry(private val surface: CompletableFuture<Surface>) {
    fun surfaceFuture(): CompletableFuture<Surface> = surface
}

object FutureUtils {
    /** A new future that completes with [future]; cancelling it leaves [future] alone. */
    fun <T> wrap(future: CompletableFuture<T>): CompletableFuture<T> = future.thenApply { it }
}

/**
 * The results of [futures] in order, completed through [executor]. If [allMustSucceed], the first
 * failure fails it; else a failed input gives null in its place.
 */
class CombinedFuture(futures: List<*>, allMustSucceed: Boolean, executor: Executor) : CompletableFuture<List<Any?>>() {
    /**
     * Each slot is written once, by its own callback, and remaining counts the futures still open.
     * The callback that takes it to zero completes the list.
     */
    init {
        val results = arrayOfNulls<Any?>(futures.size)
        val remaining = AtomicInteger(futures.size)
        // With no inputs, no callback would ever fire, so the future completes with an empty list
        // here.
        if (futures.isEmpty()) complete(emptyList())
        futures.forEachIndexed { i, future ->
            (future as CompletableFuture<*>).whenCompleteAsync({ value, error ->
                if (error != null && allMustSucceed) {
                    completeExceptionally(error)
                } else {
                    results[i] = value
                    // For example, with two futures where the second finishes first: results[1] is
                    // set and remaining goes from 2 to 1. Then results[0] is set and remaining
                    // reaches 0, giving [first, second].
                    if (remaining.decrementAndGet() == 0) complete(results.asList())
                }
            }, executor)
        }
    }
}

/** Runs each task on the calling thread. */
object DirectExecutor : Executor {
    override fun execute(command: Runnable) {
        command.run()
    }

    fun instance(): Executor = this
}

object CollectionUtils {
    /** A Collection's size, else 10. */
    fun sizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}
