/*
 * Cleanup for a DisposableEffect that does three steps in order: it unsubscribes the role event
 * listener by its id, clears focus, then calls Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.add_member

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class AddMemberPageDispose(
    private val roleSubscriptionId: String,
    private val focusManager: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleSubscriptionId)
        focusManager.clearFocus()
        Uni.hideLoading()
    }
}
