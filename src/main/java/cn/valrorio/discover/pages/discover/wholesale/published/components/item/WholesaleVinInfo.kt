/*
 * Pairs a show flag with a string value, defaulting to false and empty.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

internal data class WholesaleVinInfo(
    val show: Boolean = false,
    val value: String = "",
)
