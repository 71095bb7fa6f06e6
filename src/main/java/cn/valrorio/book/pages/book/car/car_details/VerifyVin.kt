/*
 * Asks carService whether the given VIN passes verification.
 */
package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.carService

suspend fun verifyVin(nextVin: String): Boolean = carService.vinVerify(nextVin)
