/*
 * Keeps a price as a value string plus its unit, which defaults to 万 (ten thousand).
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

internal data class WholesalePriceInfo(
    val value: String = "",
    val unit: String = "万",
)
