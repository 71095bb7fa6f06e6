/*
 * Returned from a DisposableEffect so that, when the composition leaves, the "error.reload"
 * listener registered under subscriptionId is removed.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/** 组合退出时取消监听 */
internal class ErrorReloadDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("error.reload", subscriptionId)
    }
}
