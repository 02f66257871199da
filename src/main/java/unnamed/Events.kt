/*
 * Pairs an event flow with a consumer, and supplies a collector that passes each emitted event
 * straight to that consumer, on the collecting coroutine and in emit order.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.function.Consumer

/** Hands each event of [events] to [listener]. */
class EventSubscriber(@JvmField val events: Flow<Any?>, @JvmField val listener: Consumer<Any?>)

/** Collects a subscriber's events; case 1 hands each to the subscriber's listener. */
class EventCollector(@JvmField val caseIndex: Int, @JvmField val subscriber: EventSubscriber) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        subscriber.listener.accept(value)
    }
}

enum class Signals { DEFAULT }
