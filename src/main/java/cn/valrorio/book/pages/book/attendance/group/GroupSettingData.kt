/*
 * Root attendance-group settings; every field has a default, so GroupSettingData() builds a
 * complete nested configuration.
 */
package cn.valrorio.book.pages.book.attendance.group

internal data class GroupSettingData(
    val status: String = "开启",
    val groupId: Long = 0,
    val group: GroupSettingGroupData = GroupSettingGroupData(),// 考勤组
    val outSetting: GroupOutSettingData = GroupOutSettingData(),// 外勤设置
    val ruleSetting: GroupRuleSettingData = GroupRuleSettingData(),// 规则设置
)
