/*
 * Fetches the raw car map for the state's carId, substituting an empty map for null.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.carService

suspend fun fetchRemoteCar(initial: CarDetailsState): Map<String, Any?> =
    carService.getCar(initial.car.carId).orEmpty()
