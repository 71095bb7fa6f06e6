/*
 * Passes newPassword straight to authService.setPassword, with no checks in this function.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService

suspend fun savePassword(newPassword: String) {
    authService.setPassword(newPassword)
}
