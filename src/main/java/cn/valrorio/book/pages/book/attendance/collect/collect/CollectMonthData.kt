/*
 * Holds one date string, eight Double attendance totals and a nested approval record; every field
 * has a default, so an empty instance reads as zeros.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

internal data class CollectMonthData(
    val date: String = "",
    val clock: Double = 0.0,
    val hour: Double = 0.0,
    val late: Double = 0.0,
    val leave: Double = 0.0,
    val miss: Double = 0.0,
    val absent: Double = 0.0,
    val askoff: Double = 0.0,
    val out: Double = 0.0,
    val approval: CollectApprovalData = CollectApprovalData()
)
