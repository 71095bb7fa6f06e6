/*
 * Three immutable switches, all false by default, with value-based equality and copy().
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockOutSetting(
    val status: Boolean = false,
    val ifTakephoto: Boolean = false,
    val ifRemarks: Boolean = false
)
