/*
 * Holds three Boolean flags: status, ifTakephoto and ifRemarks, all false by default.
 */
package cn.valrorio.book.services

data class AttendanceOutSetting(
    val status: Boolean = false,
    val ifTakephoto: Boolean = false,
    val ifRemarks: Boolean = false
)
