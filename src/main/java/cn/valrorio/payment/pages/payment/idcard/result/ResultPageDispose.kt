/*
 * Gives Compose a dispose handler that refreshes the user's info in the background.
 */
package cn.valrorio.payment.pages.payment.idcard.result

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 结果页面销毁时在后台刷新用户信息
 */
class ResultPageDispose : DisposableEffectResult {
    override fun dispose() {
        // A new scope that nothing owns keeps the refresh running after the composable leaves, and
        // nothing cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            userService.refreshUserInfo()
        }
    }
}
