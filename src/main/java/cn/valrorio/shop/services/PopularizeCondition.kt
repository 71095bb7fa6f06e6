/*
 * Holds one page of results as paging totals plus string lists of filter choices; by default it is
 * an empty page marked as the last one.
 */
package cn.valrorio.shop.services

data class PopularizeCondition(
    val totalPages: Int = 0,
    val totals: Int = 0,
    val isLastPage: Boolean = true,
    val positive: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList()
)
