/*
 * Sends the caller's text to systemService as a contract log.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.systemService

internal suspend fun reportChooseAndUploadLog(logContent: String) =
    systemService.reportContractLog(logContent)
