/*
 * Fetches the full car record using the car id taken from a detail.
 */
package cn.valrorio.discover.pages.discover.car_details

import cn.valrorio.common.services.CarDetail
import cn.valrorio.common.services.carService

private suspend fun fetchFullCar(detail: CarDetail) = carService.getCar(detail.carId)
