/*
 * Pairs an askoff entry's id, asker and day count with its raw untyped map, all defaulting to zero
 * or empty.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

internal data class PunchClockAskoffItem(
    val id: Long = 0L,
    val asker: PunchClockAskoffAsker = PunchClockAskoffAsker(),
    val days: Double = 0.0,
    val raw: Map<String, Any> = emptyMap()
)
