package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

/**
 * @property status 是否启用
 * @property ifTakephoto 是否需要拍照
 * @property ifRemarks 是否备注原因
 */
internal data class PunchClockOutSetting(
    val status: Boolean = false,
    val ifTakephoto: Boolean = false,
    val ifRemarks: Boolean = false,
)
