/*
 * Binds one car to a click callback, giving a no-argument function that reports that car.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModel

private class CarClickHandler(
    private val onCarClick: (CarModel) -> Unit,
    private val car: CarModel
) : () -> Unit {
    override fun invoke() {
        onCarClick(car)
    }
}
