/*
 * Fetches the coin balance by suspending on the break-rules service and returns its result as is.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.discover.services.BreakRulesCoinResult
import cn.valrorio.discover.services.breakRulesService

/**
 * 调用接口获取币余额。
 */
suspend fun queryCoinResult(): BreakRulesCoinResult {
    return breakRulesService.getCoinBalance()
}
