/*
 * Runs when the Compose effect is disposed: it unregisters the role and contacts-init event
 * listeners by their ids and hides any loading overlay.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class ContactsInfoDisposable(
    private val roleId: String,
    private val contactsInitId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleId)
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
