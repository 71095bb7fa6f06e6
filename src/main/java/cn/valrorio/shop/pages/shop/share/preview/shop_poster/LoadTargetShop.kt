/*
 * Makes the same call as loadCurrentShop, returning the current shop or null on any failure.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

internal suspend fun loadTargetShop(): Shop? {
    return runCatching { shopService.getCurrentShop() }.getOrNull()
}
