/*
 * Holds one member's attendance counters for the collected statistics list, with zero or empty
 * defaults.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

/**
 * All counters are Doubles defaulting to 0.0, so fractional amounts fit.
 */
data class CollectMemberStatisticItem(
    val userId: Long = 0L,
    val name: String = "",
    val portraitUrl: String = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",
    val late: Double = 0.0,
    val leave: Double = 0.0,
    val miss: Double = 0.0,
    val absent: Double = 0.0,
    val askoff: Double = 0.0,
    val out: Double = 0.0,
    val approval: Double = 0.0,
)
