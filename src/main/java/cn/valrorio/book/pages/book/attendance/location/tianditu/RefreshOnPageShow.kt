/*
 * Asks the config service to run its page-show refresh, suspending until that call returns.
 */
package cn.valrorio.book.pages.book.attendance.location.tianditu

import cn.valrorio.core.services.getConfigService

suspend fun refreshOnPageShow() {
    val configService = getConfigService()
    configService.onPageShowRefresh()
}
