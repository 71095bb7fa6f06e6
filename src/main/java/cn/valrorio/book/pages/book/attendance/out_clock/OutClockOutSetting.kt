/*
 * Holds three boolean switches (status, ifTakephoto, ifRemarks), all false unless set.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

internal data class OutClockOutSetting(
    val status: Boolean = false,
    val ifTakephoto: Boolean = false,
    val ifRemarks: Boolean = false
)
