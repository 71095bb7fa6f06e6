package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.core.utils.Logger
import java.util.Calendar

private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
private const val SOLD_DATE_TYPE_SALE = "销售日期"
private const val SOLD_DATE_TYPE_GET_CAR = "收车日期"
private const val SOLD_DATE_TYPE_IN_USE = "上牌日期"
private val logger = Logger("CommonSoldFilter")
private val soldDateTypeOptions = listOf(SOLD_DATE_TYPE_SALE, SOLD_DATE_TYPE_GET_CAR, SOLD_DATE_TYPE_IN_USE)
/**
 * The registration-date type picks only a year and month. The other two pick full days.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_SALE, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_GET_CAR, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_IN_USE, "yyyy-MM"),
)

// Default range: first day of last month through the last day of the current month.
fun createDefaultSoldParams(): SoldFilterParams {
    val calendarStart = Calendar.getInstance().apply {
        // Stepping back a month clamps the day (March 31 becomes the last day of February), then
        // the day is forced to 1, so the start is always the first of last month.
        add(Calendar.MONTH, -1)
        set(Calendar.DATE, 1)
    }
    // getActualMaximum follows the current month's length: 30 in April, 29 in a leap-year
    // February.
    val calendarEnd = Calendar.getInstance().apply {
        set(Calendar.DATE, getActualMaximum(Calendar.DATE))
    }

    // Arguments are positional, so their order must match SoldFilterParams. The range goes in
    // twice, as full dates and as year-month strings from the same calendars.
    return SoldFilterParams(
        1,
        "全部",
        "全部",
        emptyList(),
        "全部",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "全部",
        BrandFilterInfo(),
        PersonFilterRef(),
        emptyList(),
        PersonFilterRef(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "销售日期从近到远",
        "全部",
        emptyList(),
        "",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "",
        SOLD_DATE_TYPE_SALE,
        DateUtils.formatDate(calendarStart.time),
        DateUtils.formatDate(calendarEnd.time),
        DateUtils.getDateYearMonth(DateUtils.formatDate(calendarStart.time)),
        DateUtils.getDateYearMonth(DateUtils.formatDate(calendarEnd.time)),
        "全部",
    )
}
