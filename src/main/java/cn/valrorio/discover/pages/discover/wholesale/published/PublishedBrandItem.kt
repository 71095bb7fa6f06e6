/*
 * Holds a car brand and series, and turns them into display text or a request map.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

/**
 * 品牌与车系。
 */
data class PublishedBrandItem(
    val carSeriesId: String = "",
    val carBrandId: String = "",
    val brand: String = "",
    val series: String = ""
) {
    /**
     * Blank parts are dropped, so brand "A" with an empty series gives "A" with no trailing space.
     */
    fun displayName(): String = listOf(brand, series).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Empty fields are still included.
     */
    fun toRequestMap(): Map<String, Any> = mapOf(
        "carSeriesId" to carSeriesId,
        "carBrandId" to carBrandId,
        "brand" to brand,
        "series" to series
    )
}
