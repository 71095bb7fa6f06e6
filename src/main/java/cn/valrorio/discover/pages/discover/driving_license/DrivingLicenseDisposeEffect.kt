/*
 * Compose disposal result that unregisters the EventUtil callback with the given id; blank ids
 * skip the off call.
 */
package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class DrivingLicenseDisposeEffect(private val callbackId: String) : DisposableEffectResult {
    override fun dispose() {
        if (callbackId.isNotBlank()) {
            EventUtil.off(callbackId)
        }
    }
}
