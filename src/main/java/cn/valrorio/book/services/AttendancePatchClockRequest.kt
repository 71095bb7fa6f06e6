/*
 * Carries a patch-clock request; subject, date, type and location are required, the rest default.
 */
package cn.valrorio.book.services

data class AttendancePatchClockRequest(
    val subject: String,
    val date: String,
    val type: String,
    val location: String,
    val img: String = "",
    val remarks: String = "",
    val bookId: Long? = null,
    val userId: Long? = null
)
