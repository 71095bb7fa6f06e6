package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/** Hides the loading indicator via [Uni.hideLoading] when the effect is disposed. */
class HideLoadingOnDispose: DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition, so the indicator is hidden even if loading
     * never finished.
     */
    override fun dispose() = Uni.hideLoading()
}
