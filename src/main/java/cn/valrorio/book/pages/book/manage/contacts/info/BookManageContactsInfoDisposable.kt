/*
 * Cleanup for a Compose DisposableEffect on the contact info screen, run when the effect leaves
 * composition or restarts.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class BookManageContactsInfoDisposable(
    private val roleEventId: String,
    private val dateEventId: String,
    private val contactsInitId: String
) : DisposableEffectResult {
    /**
     * Each listener is removed by its event name plus its stored id, then the loading indicator is
     * hidden.
     */
    override fun dispose() {
        EventUtil.off("contact-info.role", roleEventId)
        EventUtil.off("contact-info.dateRange", dateEventId)
        EventUtil.off("contacts.init", contactsInitId)
        Uni.hideLoading()
    }
}
