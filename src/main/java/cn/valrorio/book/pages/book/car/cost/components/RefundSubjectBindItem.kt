/*
 * Holds an item string bound to jie and dai strings, all defaulting to empty.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundSubjectBindItem(
    val item: String = "",
    val jie: String = "",
    val dai: String = ""
)
