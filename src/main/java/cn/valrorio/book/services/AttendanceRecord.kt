/*
 * Holds one user's attendance entry for a date as plain strings, plus an untyped raw map; every
 * field has a default, so no arguments are required.
 */
package cn.valrorio.book.services

data class AttendanceRecord(
    val recordId: Long = 0,
    val userId: Long = 0,
    val userName: String = "",
    val date: String = "",
    val clockInTime: String = "",
    val clockOutTime: String = "",
    val status: String = "",
    val location: String = "",
    val remark: String = "",
    val raw: Map<String, Any?> = emptyMap()
)
