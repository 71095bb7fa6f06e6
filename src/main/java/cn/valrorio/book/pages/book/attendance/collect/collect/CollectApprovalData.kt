/*
 * Holds five attendance tallies as Doubles (late, leave, miss, absent, out), each defaulting to
 * zero.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

data class CollectApprovalData(
    val late: Double = 0.0,
    val leave: Double = 0.0,
    val miss: Double = 0.0,
    val absent: Double = 0.0,
    val out: Double = 0.0,
)
