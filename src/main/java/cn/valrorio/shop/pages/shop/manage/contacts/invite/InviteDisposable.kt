/*
 * A Compose disposable result that hides the global loading indicator when its effect leaves
 * composition.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.invite

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class InviteDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
