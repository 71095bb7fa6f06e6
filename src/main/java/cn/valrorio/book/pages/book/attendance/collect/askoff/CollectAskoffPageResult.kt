/*
 * Holds one page of ask-off records, empty when none are given.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

internal data class CollectAskoffPageResult(
    val list: List<CollectAskoffRecord> = emptyList(),
)
