/*
 * Immutable holder of two integers, count and noauth, both defaulting to zero when omitted.
 */
package cn.valrorio.book.pages.book.shenpi.select

internal data class SelectApprovalResult(
    val count: Int = 0,
    val noauth: Int = 0
)
