/*
 * Name and sort pair used by every list in ItemsData.
 */
package cn.valrorio.common.constants

data class ItemsDataItem(
    val itemName: String,
    val sort: Int
)
