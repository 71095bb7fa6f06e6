/*
 * Runs the same system-service server status check as loginPageCheckServerStatus, suspending until
 * done.
 */
package cn.valrorio.valrorio.pages.login

import cn.valrorio.common.services.systemService

internal suspend fun loginPageCheckServerStatusRetry() {
    systemService.checkServerStatus()
}
