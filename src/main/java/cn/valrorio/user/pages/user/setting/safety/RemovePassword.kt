/*
 * Delegates to authService.removePassword and suspends until that call completes.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService

/**
 * 清除密码
 */
suspend fun removePassword() {
    authService.removePassword()
}
