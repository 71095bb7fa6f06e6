/*
 * Bundles a page of popularize cars with its condition, counts and page info.
 */
package cn.valrorio.shop.services

data class PopularizeCarsData(
    val bills: List<PopularizeCar> = emptyList(),
    val condition: PopularizeCondition = PopularizeCondition(),
    val stockCount: Int = 0,
    val total: Int = 0,
    val pageInfo: PopularizePageInfo = PopularizePageInfo()
)
