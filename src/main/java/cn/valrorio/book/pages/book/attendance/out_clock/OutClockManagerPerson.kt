/*
 * Value holding a manager flag and a role string, defaulting to false and empty.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

internal data class OutClockManagerPerson(val manager: Boolean = false, val role: String = "")
