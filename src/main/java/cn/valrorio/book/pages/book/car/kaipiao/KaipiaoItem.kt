/*
 * Value holder for one named item with remarks and a sort number; every field has a default.
 */
package cn.valrorio.book.pages.book.car.kaipiao

internal data class KaipiaoItem(
    val id: Long = 0,
    val itemName: String = "",
    val remarks: String = "",
    val sort: Int = 0
)
