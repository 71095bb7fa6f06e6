package cn.valrorio.book.pages.book.attendance.work_time

/** 当前正在编辑的时间选择器状态。 */
internal data class WorkTimeEditSnapshot(
    val type: WorkTimePickType,
    val startTime: String,
    val endTime: String,
)
