/*
 * Models a graph's running or stopped state as a state flow, and provides a predicate for waits on
 * such flows. A template StateMatcher is invoked once per element, create makes a run that holds
 * that element, and invokeSuspend answers at once.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.Continuation

/** The states of a camera graph: it runs, then stops. */
enum class GraphState { RUNNING, STOPPED }

/** A camera graph; [state] moves to [GraphState.STOPPED] when it stops. */
class CameraGraph {
    @JvmField
    val state = MutableStateFlow(GraphState.RUNNING)
}

/** Runs [onClosed] once [graph] has stopped (CameraShutdownCoroutine case 0). */
class GraphCloser(@JvmField val graph: CameraGraph, @JvmField val onClosed: Runnable)

/**
 * Suspend predicate over a state flow's elements, in the shape of [CameraShutdownCoroutine]:
 * case 0 accepts a stopped graph, case 2 a camera state that is not [CameraStateUnknown].
 */
class StateMatcher(arity: Int, completion: Continuation<*>?, @JvmField val caseIndex: Int) : CoroutineLambda(arity, completion) {

    /** The element being tested. */
    @JvmField
    var element: Any? = null

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<*> {
        val matcher = StateMatcher(arity, continuation, caseIndex)
        matcher.element = value
        return matcher
    }

    /**
     * Never suspends and ignores o. For example, case 0 with RUNNING gives false, and case 2 with
     * CameraStateOpen gives true.
     */
    override fun invokeSuspend(o: Any?): Any? =
        if (caseIndex == 0) element === GraphState.STOPPED else element !is CameraStateUnknown
}
