/*
 * Identifies a member by user id and display name, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

internal data class MemberTarget(
    val userId: Long = 0L,
    val name: String = "",
)
