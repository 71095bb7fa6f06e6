/*
 * Immutable record for one member's profit row; every field has a default, so a call with no
 * arguments gives an empty row.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

/**
 * Profit and deduction are kept as display text, and deduction also as a number; deductText and
 * deductVal get no sync here.
 */
internal data class ProfitMemberData(
    val name: String = "",
    val roleName: String = "",
    val role: String = "",
    val userId: Long = 0,
    val noMember: Boolean = false,
    val portrait: String = "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",
    val profitText: String = "0",
    val deductText: String = "0",
    val deductVal: Double = 0.0,
    val getCars: Int = 0,
    val saleCars: Int = 0,
    val analysisValue: Double = 0.0
)
