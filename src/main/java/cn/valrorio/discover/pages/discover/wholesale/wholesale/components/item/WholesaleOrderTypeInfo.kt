/*
 * Pairs a description text with a danger flag, defaulting to empty text and false.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

internal data class WholesaleOrderTypeInfo(
    val desc: String = "",
    val danger: Boolean = false,
)
