/*
 * Field-work clock-in switches, each defaulting to true unless a caller overrides it.
 */
package cn.valrorio.book.pages.book.attendance.group

internal data class GroupOutSettingData(
    val status: Boolean = true,// 是否启用外勤
    val ifTakephoto: Boolean = true,// 外勤打卡是否拍照
    val ifRemarks: Boolean = true// 是否备注
)
