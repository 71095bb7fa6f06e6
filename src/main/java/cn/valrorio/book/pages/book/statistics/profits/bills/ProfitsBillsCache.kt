package cn.valrorio.book.pages.book.statistics.profits.bills

import cn.valrorio.common.models.SoldFilterParams

/**
 * Per member scene (book and member, buildProfitsBillsFilterSceneKey), the member sold page's last
 * state and its filter, kept for a return trip until the statistics page is left.
 */
internal val profitsBillsPageStateCache = mutableMapOf<String, ProfitsBillsPageStateCache>()

internal val profitsBillsFilterParamsCache = mutableMapOf<String, SoldFilterParams>()

fun resetStatisticsProfitsBillsCache() {
    profitsBillsPageStateCache.clear()
    profitsBillsFilterParamsCache.clear()
}
