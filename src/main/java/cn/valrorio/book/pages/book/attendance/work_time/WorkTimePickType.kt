/*
 * Also tags WorkTimeEditSnapshot with the time field that the snapshot is editing.
 */
package cn.valrorio.book.pages.book.attendance.work_time

/** 时间选择器正在编辑的字段类型。 */
internal enum class WorkTimePickType {
    START,
    END,
    LATE,
    ABSENT,
}
