/*
 * Serves as a DisposableEffect result whose disposal calls Uni.hideLoading when the effect leaves
 * composition or restarts.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingEffect : DisposableEffectResult {

    override fun dispose() {
        Uni.hideLoading()
    }
}
