/*
 * Suspending wrapper that returns the result of authService.getPassword unchanged, so callers need
 * a coroutine.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService

suspend fun loadPassword(): String {
    return authService.getPassword()
}
