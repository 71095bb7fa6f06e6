/*
 * Holds a target's display name and book role, both empty by default.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmTargetInfo(
    val name: String = "",
    val bookRole: String = "",
)
