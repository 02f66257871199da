/*
 * Holds the data a camera open works with: the states an opener's flow can be in, the opener with
 * its release action, the result of an open, and the deferred that a device close completes. Apart
 * from release, these types only carry values.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/** The state of a camera device as its opener sees it. */
sealed class CameraState

object CameraStateUnknown : CameraState()

object CameraStateOpen : CameraState()

class CameraStateError(@JvmField val error: Throwable?) : CameraState()

class CameraStateClosed(@JvmField val closeError: Throwable?) : CameraState()

/** Opens a camera; [release] frees the camera it holds by running [releaseAction]. */
class CameraOpener(@JvmField val state: StateFlow<CameraState>, @JvmField val releaseAction: Runnable) {
    /**
     * Runs releaseAction on every call; nothing here limits it to one release.
     */
    fun release() {
        releaseAction.run()
    }
}

/** The outcome of an open: the opener on success, else the error. */
class OpenResult(@JvmField val opener: CameraOpener? = null, @JvmField val error: Throwable? = null)

/** Waits for a device to close: [closed] completes when it has. */
class DeviceCloser(@JvmField val closed: CompletableDeferred<Unit>)
