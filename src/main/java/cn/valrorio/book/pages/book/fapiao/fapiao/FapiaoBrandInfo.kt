/*
 * Holds brand and series names alongside their string ids, each defaulting to an empty string and
 * exportable as a map.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

data class FapiaoBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
) {
    /**
     * Keys match the property names one for one, and values are non-null strings.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "brand" to brand,
            "carBrandId" to carBrandId,
            "series" to series,
            "carSeriesId" to carSeriesId
        )
    }
}
