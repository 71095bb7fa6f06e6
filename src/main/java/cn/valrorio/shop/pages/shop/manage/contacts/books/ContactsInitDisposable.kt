/*
 * Serves as the cleanup a Compose DisposableEffect returns: on dispose it unregisters the
 * contacts.init listener under the stored id, then hides the loading dialog.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.books

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

// 注销 contacts.init 事件监听并隐藏加载框
internal class ContactsInitDisposable(private val contactsInitId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
