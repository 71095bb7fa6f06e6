/*
 * On disposal, unregisters the contacts.init listener kept under contactsInitId and then hides the
 * loading indicator through Uni.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class ContactsInitDispose(
    private val contactsInitId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
