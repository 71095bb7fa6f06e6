/*
 * Holds one process-wide attendance tab index bound to a ledger id, and reads give the punch-clock
 * tab whenever the asked ledger differs.
 */
package cn.valrorio.book.pages.book.attendance

/**
 * 考勤四个功能 Tab：绑定当前记账本。
 * - 同一本内：读取时返回上次记录的 Tab。
 * - 跨本：读取时返回「打卡」。
 */
object AttendanceTabState {
    const val TAB_PUNCH_CLOCK = 0
    const val TAB_MY_ATTENDANCE = 1
    const val TAB_COMPANY_STATISTICS = 2
    const val TAB_SETTING = 3

    private var bookId: Long = 0L
    private var tabIndex: Int = TAB_PUNCH_CLOCK

    fun read(currentBookId: Long): Int =
        if (currentBookId > 0 && currentBookId == bookId) tabIndex else TAB_PUNCH_CLOCK

    fun write(currentBookId: Long, index: Int) {
        // Ids of zero or below keep the old binding but still change the index.
        if (currentBookId > 0) bookId = currentBookId
        tabIndex = index.coerceIn(TAB_PUNCH_CLOCK, TAB_SETTING)
    }

    /** 重置为「打卡」并绑定当前记账本 */
    fun reset(currentBookId: Long) {
        if (currentBookId > 0) bookId = currentBookId
        tabIndex = TAB_PUNCH_CLOCK
    }
}
