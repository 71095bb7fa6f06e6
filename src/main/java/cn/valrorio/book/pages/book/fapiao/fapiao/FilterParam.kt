/*
 * Bundles paging, brand, type, list filters, sort flag, search text and a date range, each with a
 * default, and flattens them into a string-keyed map.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.services.monthEndDate

/**
 * pageIndex starts at 1, and endDate takes whatever monthEndDate returns each time an instance is
 * built.
 */
data class FilterParam(
    val pageIndex: Int = 1,
    val brand: String = "全部",
    val brandInfo: FapiaoBrandInfo = FapiaoBrandInfo(),
    val type: String = "全部",
    val filters: List<Any> = emptyList(),
    val links: List<Any> = emptyList(),
    val persons: List<Any> = emptyList(),
    val sort: Boolean = true,
    val search: String = "",
    val startDate: String = "----/--/--",
    val endDate: String = monthEndDate()
) {
    /**
     * Keys mirror property names; brandInfo is nested as its own map, while the list fields go in
     * as they are.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "pageIndex" to pageIndex,
            "brand" to brand,
            "brandInfo" to brandInfo.toMap(),
            "type" to type,
            "filters" to filters,
            "links" to links,
            "persons" to persons,
            "sort" to sort,
            "search" to search,
            "startDate" to startDate,
            "endDate" to endDate
        )
    }
}
