/*
 * Holds a car brand and series selection, with every field defaulting to empty, and turns it into
 * a string-keyed map.
 */
package cn.valrorio.book.pages.book.common.filter

data class FilterBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = "",
) {
    /**
     * Keys repeat the property names exactly, and fields left at their empty default are still put
     * in the map.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "brand" to brand,
            "carBrandId" to carBrandId,
            "series" to series,
            "carSeriesId" to carSeriesId,
        )
    }
}
