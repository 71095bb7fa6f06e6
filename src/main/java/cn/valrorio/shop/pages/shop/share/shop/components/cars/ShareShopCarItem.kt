/*
 * Holds one listed car as a ShopCar model alongside an untyped raw field map.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.models.ShopCar

data class ShareShopCarItem(
    val car: ShopCar = ShopCar(),
    val raw: Map<String, Any> = emptyMap()
)
