/*
 * Immutable data holding a brand and a series, each as a name paired with its id.
 */
package cn.valrorio.book.pages.book.common.search_filter

data class SearchFilterBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = "",
)
