/*
 * When the effect leaves composition or restarts, asks Uni to hide its loading indicator.
 */
package cn.valrorio.book.pages.book.manage.transfer

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class TransferPageDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
