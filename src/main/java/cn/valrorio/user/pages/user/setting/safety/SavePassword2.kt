/*
 * Makes the same setPassword call as savePassword, storing confirm exactly as it is given.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService

/**
 * 保存密码
 */
suspend fun savePassword2(confirm: String) {
    authService.setPassword(confirm)
}
