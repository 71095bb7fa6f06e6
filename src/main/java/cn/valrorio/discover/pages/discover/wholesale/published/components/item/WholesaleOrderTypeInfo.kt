/*
 * Pairs a description string with a danger flag, defaulting to empty and false.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

internal data class WholesaleOrderTypeInfo(
    val desc: String = "",
    val danger: Boolean = false,
)
