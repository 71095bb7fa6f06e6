/*
 * Holds a Double amount and an Int count, both defaulting to zero, with value equality.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruListData(
    val allAmount: Double = 0.0,
    val myCount: Int = 0,
)
