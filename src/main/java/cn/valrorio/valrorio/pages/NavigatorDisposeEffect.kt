/*
 * On disposal, binds null as accountService's navigator and as RouterUtil's go-home handler, then
 * unbinds this navigator from RouterUtil.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.valrorio.router.Navigator
import cn.valrorio.valrorio.util.RouterUtil
import cn.valrorio.user.services.accountService

internal class NavigatorDisposeEffect(
    private val navigator: Navigator
) : DisposableEffectResult {
    override fun dispose() {
        accountService.bindNavigator(null)
        RouterUtil.bindGoHomeHandler(null)
        RouterUtil.unbind(navigator)
    }
}
