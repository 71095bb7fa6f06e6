/*
 * Suspends while the system service checks the server status, returning nothing.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.systemService

internal suspend fun loginPageCheckServerStatus() {
    systemService.checkServerStatus()
}
