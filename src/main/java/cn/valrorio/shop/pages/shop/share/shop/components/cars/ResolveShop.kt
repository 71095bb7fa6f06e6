package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

// Uses the current shop when no store id is given or the store can't be found.
internal suspend fun resolveShop(storeId: Long): Shop? = if (storeId <= 0L) {
    // Zero and negative ids both count as absent, so only positive ids are looked up.
    shopService.getCurrentShop()
} else {
    shopService.getShop(storeId) ?: shopService.getCurrentShop()
}
