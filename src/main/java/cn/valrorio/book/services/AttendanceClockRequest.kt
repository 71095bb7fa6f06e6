/*
 * Carries a clock-in request in which only location has no default.
 */
package cn.valrorio.book.services

data class AttendanceClockRequest(
    val location: String,
    val img: String = "",
    val remarks: String = "",
    val bookId: Long? = null,
    val userId: Long? = null
)
