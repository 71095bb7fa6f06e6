/*
 * Requests the rank list for the state's storeId, using the sort value that sortValue derives from
 * the same state.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import cn.valrorio.core.utils.Logger

private suspend fun loadRankResult(
    state: ScoreStatisticsState,
    logger: Logger,
): RankListResult {
    return requestRankList(state.storeId, sortValue(state), logger)
}
