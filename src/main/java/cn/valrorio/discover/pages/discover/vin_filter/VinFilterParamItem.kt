/*
 * Groups a filter's selectable options under an item name and content name.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal data class VinFilterParamItem(
    val itemName: String = "",
    val contentName: String = "",
    val contents: List<VinFilterParamContent> = emptyList(),
)
