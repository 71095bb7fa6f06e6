/*
 * Makes the same authService.getPassword call as loadPassword and returns its result as is.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService

/**
 * 读取已保存的密码
 */
suspend fun loadPassword2(): String {
    return authService.getPassword()
}
