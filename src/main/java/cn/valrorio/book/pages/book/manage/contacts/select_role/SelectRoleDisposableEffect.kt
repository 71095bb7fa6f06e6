/*
 * Undoes the page's side effects on dispose: it removes the role and date-range event listeners
 * registered under the given ids, then hides the loading indicator.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class SelectRoleDisposableEffect(
    private val roleEventId: String,
    private val dateEventId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleEventId)
        EventUtil.off("contact-info.dateRange", dateEventId)
        Uni.hideLoading()
    }
}
