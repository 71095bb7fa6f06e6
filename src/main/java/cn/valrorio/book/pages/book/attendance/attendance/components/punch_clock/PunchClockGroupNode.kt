/*
 * Carries a single manager flag for a punch-clock group node.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * The flag is false when the node is built without arguments.
 */
internal data class PunchClockGroupNode(
    val manager: Boolean = false
)
