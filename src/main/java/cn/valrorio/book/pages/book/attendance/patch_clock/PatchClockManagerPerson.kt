/*
 * Immutable flag-and-role pair, defaulting to false and an empty role.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockManagerPerson(
    val manager: Boolean = false,
    val role: String = ""
)
