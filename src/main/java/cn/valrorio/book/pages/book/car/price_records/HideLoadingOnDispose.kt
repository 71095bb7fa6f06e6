/*
 * Calls Uni.hideLoading whenever a DisposableEffect returning this result is disposed.
 */
package cn.valrorio.book.pages.book.car.price_records

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() = Uni.hideLoading()
}
