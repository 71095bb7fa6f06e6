/*
 * Holds an editable item's id, name, remarks, sort value and list index.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomEditItem(
    val id: Long = 0,
    val itemName: String = "",
    val remarks: String = "",
    val sort: Int = 0,
    val index: Int = 0
)
