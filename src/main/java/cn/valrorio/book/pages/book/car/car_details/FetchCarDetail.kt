/*
 * Looks up a car's detail by VIN through carService; the result may be null.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.CarDetail
import cn.valrorio.common.services.carService

suspend fun fetchCarDetail(nextVin: String): CarDetail? = carService.getCarByVin(nextVin)
