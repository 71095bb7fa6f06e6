/*
 * Refreshes only the shop detail, by passing all of its arguments unchanged to
 * refreshShopDetailFromRemote.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshPageSections(
    target: Shop,
    logger: Logger,
    scope: CoroutineScope,
    shop: MutableState<Shop?>
) {
    refreshShopDetailFromRemote(
        target = target,
        logger = logger,
        scope = scope,
        shop = shop
    )
}
