/*
 * Holds a value string with a show flag, defaulting to hidden and empty.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

internal data class WholesaleVinInfo(
    val show: Boolean = false,
    val value: String = "",
)
