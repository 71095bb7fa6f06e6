/*
 * Cleans up when a Compose disposable effect is disposed. It first removes the "contacts.init"
 * event listener registered under the given id, then hides the loading indicator.
 */
package cn.valrorio.shop.pages.shop.manage.business_member

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class ContactsInitEffect(private val contactsInitId: String) : DisposableEffectResult {
    override fun dispose() {
        // Passes the id given at construction, so the removal is tied to this effect's own
        // registration.
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
