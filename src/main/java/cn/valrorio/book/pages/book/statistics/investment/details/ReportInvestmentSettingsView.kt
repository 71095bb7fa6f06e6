/*
 * Logs a behavior event recording that the investment account settings were viewed.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import cn.valrorio.common.services.systemService

/** 埋点：上报「查看 投资款账户设置」行为 */
internal class ReportInvestmentSettingsView {
    suspend operator fun invoke() {
        systemService.reportBehaviorLog("查看", "投资款账户设置")
    }
}
