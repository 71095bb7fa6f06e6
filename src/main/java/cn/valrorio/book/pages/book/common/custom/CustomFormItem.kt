/*
 * Holds an item's id, name and remarks, with zero or empty defaults.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomFormItem(
    val id: Long = 0,
    val itemName: String = "",
    val remarks: String = ""
)
