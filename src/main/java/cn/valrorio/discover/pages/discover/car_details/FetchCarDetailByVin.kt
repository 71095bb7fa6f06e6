/*
 * Looks up car details for a VIN through the shared car service.
 */
package cn.valrorio.discover.pages.discover.car_details

import cn.valrorio.common.services.carService

private suspend fun fetchCarDetailByVin(nextVin: String) = carService.getCarByVin(nextVin)
