package cn.valrorio.book.pages.book.car.car_details

import cn.valrorio.common.services.carService

private suspend fun verifyVin(pasteVin: String): Boolean {
    // True when the service accepts the pasted VIN.
    return carService.vinVerify(pasteVin)
}

/**
 * Suspends until the car service checks the given VIN.
 */
suspend fun verifyVin(nextVin: String): Boolean = carService.vinVerify(nextVin)
