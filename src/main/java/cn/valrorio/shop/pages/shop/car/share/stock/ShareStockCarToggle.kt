/*
 * Ignores the argument it is called with and always passes the captured car to onToggle.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

import cn.valrorio.common.models.ShopCar

class ShareStockCarToggle(
    private val onToggle: (ShopCar) -> Unit,
    private val car: ShopCar
) : (ShopCar) -> Unit {
    override fun invoke(it: ShopCar) {
        onToggle(car)
    }
}
