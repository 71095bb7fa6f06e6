/*
 * Last car snapshot: car details, two optional maps, and vin string.
 */
package cn.valrorio.discover.pages.home

data class LastCarInfo(
    val car: DiscoverPageCarInfo = DiscoverPageCarInfo(),
    val searchCar: Map<String,Any?>? = null,
    val recognizeData: Map<String,Any?>? = null,
    val vin: String = "",
)
