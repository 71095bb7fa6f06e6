/*
 * Immutable punch-clock attendance configuration that nests a group and two settings objects.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * Every parameter has a default, so a no-argument call builds a complete configuration tree.
 */
internal data class PunchClockAttendanceSetting(
    val status: String = "关闭",
    val groupId :Long = 0,
    val group:PunchClockGroup = PunchClockGroup(),
    val outSetting:PunchClockOutSetting = PunchClockOutSetting(),
    val ruleSetting: PunchClockRuleSetting = PunchClockRuleSetting()
)
