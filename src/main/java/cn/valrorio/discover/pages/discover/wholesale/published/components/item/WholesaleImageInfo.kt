/*
 * Wraps a single string property, first, which WholesaleBillDetail uses for both of its image
 * fields.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

data class WholesaleImageInfo(
    val first: String = "",
)
