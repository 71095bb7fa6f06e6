/*
 * Suspends to fetch the current shop from shopService; the result may be null.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService

private suspend fun loadCurrentShop(): Shop? = shopService.getCurrentShop()
