/*
 * Fetches the current shop, turning any exception from the service into null.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun loadCurrentShop(): Shop? {
    return runCatching { shopService.getCurrentShop() }.getOrNull()
}
