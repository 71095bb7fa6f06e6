package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * 打卡规则设置
 *
 * @property ifTakephoto 是否需要拍照
 * @property lateType 迟到类型
 * @property absentType 缺勤类型
 * @property specialDate 特殊日期
 */
internal data class PunchClockRuleSetting(
    val ifTakephoto: Boolean = false,
    val lateType: String = "",
    val absentType: String = "",
    val specialDate: List<String> = emptyList(),
)
