/*
 * A show flag with a number and its text, which defaults to "0", not empty.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

internal data class RealIncomeInfo(
    val show: Boolean = false,
    val value: Double = 0.0,
    val name: String = "0"
)
