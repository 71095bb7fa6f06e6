/*
 * Compose disposal result that calls Uni.hideLoading once its effect is disposed.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.code

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class CodeDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
