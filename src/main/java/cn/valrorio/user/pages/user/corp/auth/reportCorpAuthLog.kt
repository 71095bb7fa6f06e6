/*
 * Sends the fixed label 企业认证 to systemService as a contract log.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.systemService

internal suspend fun reportCorpAuthLog() = systemService.reportContractLog("企业认证")
