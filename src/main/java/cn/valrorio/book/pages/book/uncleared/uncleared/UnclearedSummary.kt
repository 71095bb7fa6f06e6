/*
 * Pairs a total amount with its paid part, both defaulting to zero.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

internal data class UnclearedSummary(
    val allAmount: Double = 0.0,
    val allPaid: Double = 0.0
)
