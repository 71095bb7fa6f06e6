package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.common.services.carService
import cn.valrorio.discover.pages.discover.citywide.common.cwText

/**
 * New car price, guide price and purchase tax of the car's model (carId, carType), read as the
 * shop's car details reads them. A car without both ids is not looked up, and a failed lookup
 * reads as 0.
 */
internal suspend fun loadPriceInfo(car: Map<String, Any>): CitywidePriceInfo {
    val carId = car.cwText("carId").trim()
    val carType = car.cwText("carType")
    if (carId.isBlank() || carType.isBlank()) return CitywidePriceInfo()
    // The tax lookup takes the licence date as "2020-5"; "-" means no date.
    val date = car.cwText("firstLicenceDate").takeIf { it != "-" }.orEmpty().replace("年", "-").replace("月", "")
    return CitywidePriceInfo(
        newCarPrice = runCatching { carService.getNewCarPrice(carId, carType) }.getOrDefault(0.0),
        zhidaojia = runCatching { carService.getZhidaojia(carId, carType) }.getOrDefault(0.0),
        carTax = runCatching { carService.getCarTax(carId, carType, date) }.getOrDefault(0.0),
    )
}
