/*
 * Disposal hook that unbinds the auth service's navigator by binding null when the effect is
 * disposed.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.getAuthService

class CleanupLogoutDeleteBindings : DisposableEffectResult {
    override fun dispose() {
        getAuthService().bindNavigator(null)
    }
}
