/*
 * Effect result whose dispose calls Uni.hideLoading when its DisposableEffect leaves composition
 * or restarts.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class LiveStatisticsDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
