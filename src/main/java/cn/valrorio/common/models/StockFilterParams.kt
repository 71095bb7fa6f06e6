/*
 * Holds one mutable set of stock-list filter choices whose defaults describe an unfiltered first
 * page, with single-choice fields set to "全部" and multi-choice fields empty. The end-date defaults
 * come from companion helpers that read the system calendar.
 */
package cn.valrorio.common.models

import java.util.Calendar

/**
 * The endDate and endInuseDate defaults are computed anew for each construction, so instances
 * built in different months get different defaults.
 */
data class StockFilterParams(
    var pageIndex: Int = 1,
    var brand: String = "全部",
    var brandInfo: BrandFilterInfo = BrandFilterInfo(),
    var location: String = "全部",
    var carport: String = "全部",
    var carports: List<String> = emptyList(),
    var getcarChannel: String = "全部",
    var getcarChannels: List<String> = emptyList(),
    var customerSources: List<String> = emptyList(),
    var payAccounts: List<String> = emptyList(),
    var items: List<String> = emptyList(),
    var filter: String = "全部",
    var filters: List<String> = emptyList(),
    var getcarPerson: PersonFilterRef = PersonFilterRef(),
    var getcarPersons: List<PersonFilterRef> = emptyList(),
    var hechePersons: List<PersonFilterRef> = emptyList(),
    var churus: List<String> = emptyList(),
    var reports: List<String> = emptyList(),
    var profits: List<String> = emptyList(),
    var carLabels: List<String> = emptyList(),
    var saletype: String = "",
    var loan: List<String> = emptyList(),
    var links: List<LinkBookFilterRef> = emptyList(),
    var kaipiaos: List<String> = emptyList(),
    var positive: String = "收车日期从近到远",
    var search: String = "",
    var dateType: String = "收车日期",
    var startDate: String = "----/--/--",
    var endDate: String = currentMonthEnd(),
    var startInuseDate: String = "----/--",
    var endInuseDate: String = currentYearMonth()
) {
    companion object {
        /** Last day of the current month as "yyyy-MM-dd". */
        fun currentMonthEnd(): String {
            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so January (0) becomes 1 here.
            val m = cal.get(Calendar.MONTH) + 1
            // getActualMaximum follows the real month length, so a leap-year February gives 29 and
            // April gives 30.
            val last = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Zero-padding turns month 3, day 31 into "-03-31".
            return "%04d-%02d-%02d".format(y, m, last)
        }

        /** Current month as "yyyy-MM". */
        fun currentYearMonth(): String {
            val cal = Calendar.getInstance()
            // The same +1 shift applies, so March formats as "-03".
            return "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }
    }
}
