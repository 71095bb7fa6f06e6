/*
 * Pairs a group id with a PatchClockOutSetting, defaulting to 0L and a no-argument
 * PatchClockOutSetting.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

internal data class PatchClockAttendanceSetting(
    val groupId: Long = 0L,
    val outSetting: PatchClockOutSetting = PatchClockOutSetting()
)
