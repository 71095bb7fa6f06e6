/*
 * Delegates to loadPriceInfo, passing the same car map through.
 */
package cn.valrorio.discover.pages.discover.citywide.details

suspend fun loadCitywidePriceInfo(nextCar: Map<String, Any>): CitywidePriceInfo {
    return loadPriceInfo(nextCar)
}
