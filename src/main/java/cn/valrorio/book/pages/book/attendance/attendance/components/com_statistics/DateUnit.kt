package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

/**
 * 日期单位枚举类
 * @property DAY 日
 * @property MONTH 月
 */
enum class DateUnit {
    /**
     * Only day and month granularity exist; code branching on this enum covers just these two
     * cases.
     */
    DAY,
    MONTH
}
