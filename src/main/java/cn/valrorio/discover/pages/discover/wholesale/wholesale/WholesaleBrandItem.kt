/*
 * Holds a brand and series choice and turns it into a display label or a request map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

internal data class WholesaleBrandItem(
    val carSeriesId: String = "",
    val carBrandId: String = "",
    val brand: String = "",
    val series: String = ""
) {
    /**
     * Blank parts are dropped, so brand "X" with a blank series gives "X" rather than "X ".
     */
    fun displayName(): String = listOf(brand, series).filter { it.isNotBlank() }.joinToString(" ")
    fun toRequestMap(): Map<String, Any> = mapOf(
        "carSeriesId" to carSeriesId,
        "carBrandId" to carBrandId,
        "brand" to brand,
        "series" to series
    )
}
