/*
 * Models a bill menu entry as a single name, which defaults to an empty string.
 */
package cn.valrorio.book.pages.book.car.create.components

data class BillMenuItem(
    val itemName: String = ""
)
