/*
 * Holds one brand sales entry. Every field has a default, so it can be built with no arguments.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class BrandSalesItem(
    val name: String = "",
    val value: String = "",
    val y: Double = 0.0,
    val per: Double = 0.0,
    val unit: String = ""
)
