/*
 * Immutable code-name pair; both default empty, and equality compares both fields.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundSubjectItem(
    val code: String = "",
    val name: String = "",
)
