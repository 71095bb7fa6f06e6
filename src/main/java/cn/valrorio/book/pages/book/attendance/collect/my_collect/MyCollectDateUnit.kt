package cn.valrorio.book.pages.book.attendance.collect.my_collect

/**
 * 日期单位
 */
internal enum class MyCollectDateUnit {
    /**
     * Only two granularities exist, so code branching on this enum handles DAY or MONTH.
     */
    DAY, // 按日
    MONTH, // 按月
}
