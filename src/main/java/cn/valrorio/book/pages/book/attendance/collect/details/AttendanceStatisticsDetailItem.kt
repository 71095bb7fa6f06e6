/*
 * Holds one user's attendance figures, with Long ids, portrait URL and name, and Double counts and
 * hours; approval here is a plain Double, and unset fields read as zero or empty.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

internal data class AttendanceStatisticsDetailItem(
    val id: Long = 0L,
    val userId: Long = 0L,
    val portraitUrl: String = "",
    val name: String = "",
    val clockDays: Double = 0.0,
    val lateCount: Double = 0.0,
    val leaveCount: Double = 0.0,
    val missCount: Double = 0.0,
    val absentCount: Double = 0.0,
    val outCount: Double = 0.0,
    val perHours: Double = 0.0,
    val askoffs: Double = 0.0,
    val approval: Double = 0.0
)
