/*
 * Compose effect result that calls Uni.hideLoading when its effect is disposed, so a loading
 * indicator cannot outlive the effect.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
