/*
 * Ends a Compose DisposableEffect's Bluetooth work when the effect leaves composition or its keys
 * change.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.utils.EventUtil

private class BluetoothValueDisposable(
    private val subscriptionId: String,
    private val previewCallbackId: MutableState<String>
) : DisposableEffectResult {
    /**
     * Removes the bluetoothValue listener by its subscription id first, then stops scanning and
     * passes the preview callback state to unregisterPreviewCallback.
     */
    override fun dispose() {
        EventUtil.off("bluetoothValue", subscriptionId)
        bluetoothService.stopScan()
        previewCallbackId.unregisterPreviewCallback()
    }
}
