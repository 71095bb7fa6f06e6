/*
 * Cleanup result for a DisposableEffect that calls Uni.hideLoading when the effect is disposed.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() = Uni.hideLoading()
}
