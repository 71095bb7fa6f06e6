/*
 * Cleans up a Compose disposable effect: it unsubscribes the three event listeners whose ids were
 * given at construction, then hides the loading indicator.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class PermissionDispose(
    private val roleEventId: String,
    private val contactsInitId: String,
    private val bookContactsInitId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleEventId)
        EventUtil.off("contacts.init", contactsInitId)
        EventUtil.off("bcontacts.init", bookContactsInitId)
        // Runs after the listeners are removed, so a loading indicator still showing is not left
        // on screen.
        Uni.hideLoading()
    }
}
