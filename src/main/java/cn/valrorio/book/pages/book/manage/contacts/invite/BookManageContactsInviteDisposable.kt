/*
 * Effect cleanup for the invite screen; disposing it only hides the loading indicator.
 */
package cn.valrorio.book.pages.book.manage.contacts.invite

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class BookManageContactsInviteDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
