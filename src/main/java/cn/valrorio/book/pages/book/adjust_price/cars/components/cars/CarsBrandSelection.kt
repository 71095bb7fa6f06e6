/*
 * Holds a brand and series choice by name and id, and toRouteMap turns it into a map keyed by each
 * property's name.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

data class CarsBrandSelection(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
) {
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}
