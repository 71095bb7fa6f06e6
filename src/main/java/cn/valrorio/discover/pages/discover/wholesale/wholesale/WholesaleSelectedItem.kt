/*
 * Pairs a type tag with its display text for one selected item.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

internal data class WholesaleSelectedItem(
    val type: String,
    val text: String
)
