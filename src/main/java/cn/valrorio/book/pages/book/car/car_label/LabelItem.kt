/*
 * Describes one selectable label: its numeric id, display name and checked flag.
 */
package cn.valrorio.book.pages.book.car.car_label

data class LabelItem(
    val id: Long = 0,
    val name: String = "",
    val checked: Boolean = false
)
