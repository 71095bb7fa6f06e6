/*
 * Serves as a Compose disposable-effect result that calls Uni.hideLoading whenever the effect
 * leaves composition or restarts.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
