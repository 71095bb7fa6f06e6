/*
 * Passes null to authService.bindNavigator when the owning DisposableEffect is disposed.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.authService

internal class UcenterUinfoPhoneDisposable : DisposableEffectResult {
    override fun dispose() {
        authService.bindNavigator(null)
    }
}
