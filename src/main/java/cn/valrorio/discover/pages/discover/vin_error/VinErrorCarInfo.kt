/*
 * Holds the car system, brand, series and car ids, each defaulting to empty.
 */
package cn.valrorio.discover.pages.discover.vin_error

data class VinErrorCarInfo(
    val carSystem: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = "",
)
