/*
 * Disposes the map runtime when the Compose effect leaves, then replaces each controller callback
 * with a no-op, so controller calls made after disposal do nothing.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

internal class TiandiMapDisposableEffect(
    private val runtime: TiandiMapRuntime,
    private val controller: TiandiMapController
) : DisposableEffectResult {
    override fun dispose() {
        runtime.dispose()
        // Each replacement lambda keeps its original parameter count, so existing callers still
        // compile and run harmlessly.
        controller.setOption = {}
        controller.setCenter = { _, _, _ -> }
        controller.setType = { _ -> }
        controller.setMarkers = { _ -> }
        controller.addOvers = { _ -> }
        controller.setOvers = { _ -> }
        controller.removeOvers = { _, _ -> }
        controller.clearOvers = {}
        controller.setZoom = { _ -> }
        controller.setEnable = {}
        controller.resize = {}
        controller.dispose = {}
    }
}
