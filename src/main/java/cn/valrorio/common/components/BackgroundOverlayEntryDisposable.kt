/*
 * On disposal, removes this owner's entry from the overlay host, and does nothing if the host is
 * null.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.DisposableEffectResult

internal class BackgroundOverlayEntryDisposable(
    private val overlayHost: KeyboardBackgroundOverlayHost?,
    private val owner: Any
) : DisposableEffectResult {
    override fun dispose() {
        overlayHost?.remove(owner)
    }
}
