/*
 * Summary figures: a Double amount and an Int count, both starting at zero.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiListData(
    val allAmount: Double = 0.0,
    val myCount: Int = 0,
)
