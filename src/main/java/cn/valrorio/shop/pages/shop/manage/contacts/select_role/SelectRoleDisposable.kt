/*
 * Cleans up a role-selection effect when Compose disposes it, removing the stored event
 * subscription and hiding the loading indicator.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.select_role

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class SelectRoleDisposable(
    private val roleSubscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contact-info.role", roleSubscriptionId)
        Uni.hideLoading()
    }
}
