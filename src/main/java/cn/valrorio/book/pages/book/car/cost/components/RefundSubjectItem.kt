/*
 * Pairs a code with a name; both default to empty strings.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundSubjectItem(
    val code: String = "",
    val name: String = ""
)
