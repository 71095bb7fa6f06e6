/*
 * Suspends while authService attempts an automatic login and returns its AutoLoginResult
 * unchanged.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.AutoLoginResult
import cn.valrorio.common.services.authService

suspend fun performAutoLogin(): AutoLoginResult {
    return authService.autoLogin()
}
