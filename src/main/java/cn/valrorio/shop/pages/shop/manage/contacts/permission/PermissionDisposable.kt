/*
 * On dispose, unregisters the two event listeners by the ids they were registered with, then hides
 * loading.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.permission

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class PermissionDisposable(
    private val roleId: String,
    private val contactsInitId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleId)
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
