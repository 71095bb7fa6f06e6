/*
 * Immutable result holding two integer counts, count and noauth, both defaulting to zero.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

data class SelectChuruApprovalResult(
    val count: Int = 0,
    val noauth: Int = 0
)
