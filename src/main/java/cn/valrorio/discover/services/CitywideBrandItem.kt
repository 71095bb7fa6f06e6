package cn.valrorio.discover.services

/**
 * Holds a brand and series name with their string identifiers.
 */
data class CitywideBrandItem(
    val carSeriesId: String = "",
    val carBrandId: String = "",
    val brand: String = "",
    val series: String = ""
)
