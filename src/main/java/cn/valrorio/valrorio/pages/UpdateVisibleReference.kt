/*
 * Turns a receiver into a one-argument Boolean function that calls updateVisible.
 */
package cn.valrorio.valrorio.pages

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MoreOverlayController::updateVisible
internal class UpdateVisibleReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, MoreOverlayController::class.java, "updateVisible", "updateVisible(Z)V", 0),
    (Boolean) -> Any? {
    /**
     * The receiver must be a MoreOverlayController, or the cast throws ClassCastException.
     */
    override fun invoke(p1: Boolean) {
        (receiver as MoreOverlayController).updateVisible(p1)
    }
}
