/*
 * A date string with two untyped maps, each empty when not supplied.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockRecords(
    val date: String = "",
    val on: Map<String, Any> = emptyMap(),
    val off: Map<String, Any> = emptyMap()
)
