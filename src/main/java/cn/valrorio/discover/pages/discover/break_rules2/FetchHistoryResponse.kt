/*
 * Fetches one page of history through breakRulesService, passing the search text, the page number
 * and a fixed third argument of 10.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import cn.valrorio.discover.services.BreakRulesHistoryResult
import cn.valrorio.discover.services.breakRulesService

internal suspend fun fetchHistoryResponse(requestSearch: String, nextPage: Int): BreakRulesHistoryResult {
    return breakRulesService.getHistory(requestSearch, nextPage, 10)
}
