/*
 * Pairs a type string with its list of selected string values.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

data class PopularizeSelectedItem(
    val type: String,
    val values: List<String>
)
