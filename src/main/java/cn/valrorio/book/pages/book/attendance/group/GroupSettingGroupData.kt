/*
 * One attendance group: its schedule, clock-in method and places, and excluded subordinates.
 */
package cn.valrorio.book.pages.book.attendance.group

internal data class GroupSettingGroupData(
    val name: String = "考勤",// 考勤组名称
    val exclude: List<Long> = listOf(),// 排除下属
    val attendanceType: String = "固定时间上下班",// 排班类型
    val workTime: GroupWorkTimeData = GroupWorkTimeData(),// 工作时间
    val clockType: String = "地点打卡",// 打卡方式
    val addressList: List<GroupAddressData> = listOf()// 打卡地点
)
