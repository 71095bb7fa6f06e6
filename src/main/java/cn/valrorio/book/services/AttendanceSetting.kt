/*
 * Groups an attendance configuration; every field has a default, including the nested setting
 * objects.
 */
package cn.valrorio.book.services

data class AttendanceSetting(
    val status: String = "关闭",
    val groupId: Long = 0L,
    val group: AttendanceGroup = AttendanceGroup(),
    val outSetting: AttendanceOutSetting = AttendanceOutSetting(),
    val ruleSetting: AttendanceRuleSetting = AttendanceRuleSetting(),
)
