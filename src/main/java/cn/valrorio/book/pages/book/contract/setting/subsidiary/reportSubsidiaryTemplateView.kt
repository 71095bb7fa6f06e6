/*
 * Reports a "查看" behavior log that names the viewed subsidiary clause template by its index.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import cn.valrorio.common.services.systemService

private suspend fun reportSubsidiaryTemplateView(index: Int) {
  systemService.reportBehaviorLog(
    type = "查看",
    content = "查看\"补充条款 模板${index}\"",
  )
}
