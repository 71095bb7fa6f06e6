/*
 * Asks the shared car service to verify the given VIN, suspending until done.
 */
package cn.valrorio.discover.pages.discover.car_details

import cn.valrorio.common.services.carService

private suspend fun verifyVin(nextVin: String) = carService.vinVerify(nextVin)
