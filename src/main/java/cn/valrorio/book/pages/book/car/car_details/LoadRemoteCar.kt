/*
 * Fetches the car by the state's carId; a null reply becomes an empty map.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.carService

private suspend fun loadRemoteCar(initial: CarDetailsState): Map<String, Any?> {
    return carService.getCar(initial.car.carId).orEmpty()
}
