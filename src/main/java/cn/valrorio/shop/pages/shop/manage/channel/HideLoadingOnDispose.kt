/*
 * Calls Uni.hideLoading when its disposable effect is disposed, such as on leaving composition.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class HideLoadingOnDispose() : DisposableEffectResult {
    override fun dispose() { Uni.hideLoading() }
}
