/*
 * Builds a score data request from the current shop and the root flag in the page state.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

internal suspend fun requestLoadDataScore(
    shop: Shop?,
    state: ScorePageState,
    logger: Logger
): ScorePayload {
    // A null shop is still requested, with store id 0, rather than skipped.
    return requestScoreData(
        shopId = shop?.storeId ?: 0,
        isRootShop = state.isRoot,
        logger = logger
    )
}
