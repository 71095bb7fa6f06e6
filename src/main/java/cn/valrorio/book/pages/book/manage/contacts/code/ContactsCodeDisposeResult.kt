/*
 * Compose dispose callback that hides the loading indicator, then marks contacts as needing
 * refresh.
 */
package cn.valrorio.book.pages.book.manage.contacts.code

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class ContactsCodeDisposeResult : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        markContactsNeedRefresh()
    }
}
