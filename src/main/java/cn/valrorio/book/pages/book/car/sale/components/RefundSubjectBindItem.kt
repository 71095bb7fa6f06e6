/*
 * Immutable value tying an item to its jie and dai strings, defaulting empty.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundSubjectBindItem(
    val item: String = "",
    val jie: String = "",
    val dai: String = ""
)
