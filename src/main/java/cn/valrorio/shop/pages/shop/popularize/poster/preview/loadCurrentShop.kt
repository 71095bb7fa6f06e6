/*
 * Fetches the current shop from the shop service, or null when there is none.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

suspend fun loadCurrentShop(): Shop? = shopService.getCurrentShop()
