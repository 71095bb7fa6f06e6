/*
 * Turns date strings split by "/" or "-" into Dates, compares them, and derives month bounds and
 * year-month labels. The private parseDate is the shared entry point, and every result is printed
 * through formatDate's single lock-guarded formatter. Unparsable input makes checkDate return
 * false, while the two month helpers quietly fall back to the current date.
 */
package cn.valrorio.common.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 日期工具 */
object DateUtils {

    /**
     * SimpleDateFormat is not thread-safe, so formatDate uses this shared instance under its
     * lock.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * These placeholder strings stand for an unset date and are rejected before any parsing.
     */
    private val invalidPatterns = listOf("----/--/--", "----/--")

    /**
     * 检查日期范围
     * @param date1     开始时间
     * @param date2     结束时间
     * @return          开始时间大于结束时间返回 true，否则（含空值或无效日期）返回 false
     */
    fun checkDate(date1: String, date2: String): Boolean {
        if (date1.isEmpty() || date2.isEmpty()) return false
        if (invalidPatterns.any { date1 == it || date2 == it }) return false

        val start = parseDate(date1)
        val end = parseDate(date2)

        // The comparison is strict, so equal dates return false.
        return if (start != null && end != null) start.time > end.time else false
    }

    /**
     * 获取月份开始/结束日期
     * @param dateStr 月份（YYYY/MM/dd）
     */
    fun getMonthSEDate(dateStr: String): DateRange {
        // The Calendar is lenient by default, so an overflowing day rolls forward; for example,
        // "2022/02/30" becomes March 2.
        val date = parseDate(dateStr) ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date

        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val startDate = calendar.time

        // For "2022/02/15", the first of the month is 2022-02-01; adding a month gives 2022-03-01,
        // and stepping back one day gives 2022-02-28.
        calendar.add(Calendar.MONTH, 1)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val endDate = calendar.time

        return DateRange(formatDate(startDate), formatDate(endDate))
    }

    /**
     * 获取日期的年月
     * @param dateStr   日期（2022/03/03）
     * @return          返回 2022-03
     */
    fun getDateYearMonth(dateStr: String): String {
        val date = parseDate(dateStr) ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date

        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added; "2022/3" yields "2022-03".
        val month = calendar.get(Calendar.MONTH) + 1
        return "$year-${if (month < 10) "0$month" else month}"
    }

    /** 格式化日期 */
    fun formatDate(date: Date): String = synchronized(dateFormat) { dateFormat.format(date) }

    /** 解析日期 */
    private fun parseDate(dateStr: String): Date? {
        return try {
            // Hyphens are turned into slashes first, so "2022-03-03" and "2022/03/03" parse the
            // same way.
            val parts = dateStr.replace("-", "/").split("/")
            when {
                parts.size == 3 -> {
                    val calendar = Calendar.getInstance()
                    // Only year, month and day are set, so the time of day stays at the current
                    // moment.
                    calendar.set(
                        parts[0].toInt(),
                        parts[1].toInt() - 1,
                        parts[2].toInt()
                    )
                    calendar.time
                }
                parts.size == 2 -> {
                    val calendar = Calendar.getInstance()
                    calendar.set(parts[0].toInt(), parts[1].toInt() - 1, 1)
                    calendar.time
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
