/*
 * Abnormal-attendance rule options; the defaults are false or empty, so a default instance carries
 * no rules.
 */
package cn.valrorio.book.pages.book.attendance.group

internal data class GroupRuleSettingData(
    val ifTakephoto: Boolean = false,// 考勤结果为异常是否拍照
    val lateType: String = "",// 迟到
    val absentType: String = "",// 缺勤
    val specialDate: List<String> = emptyList(),// 特殊日期配置
)
