/*
 * A pointer-input handler that consumes every event it receives until it is cancelled.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val FingerprintPointerInput = PointerInputEventHandler {
    awaitPointerEventScope {
        consumePointerEvents()
    }
}
