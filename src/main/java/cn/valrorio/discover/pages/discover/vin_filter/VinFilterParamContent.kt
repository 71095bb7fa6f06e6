/*
 * Holds one selectable filter option's text and its checked flag.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal data class VinFilterParamContent(
    val content: String = "",
    val checked: Boolean = false,
)
