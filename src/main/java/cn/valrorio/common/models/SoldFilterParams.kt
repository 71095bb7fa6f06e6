/*
 * Holds the filter, sort, paging and date-range choices for a list of sold records as one mutable
 * data class, with list filters empty by default. The companion's date functions are default
 * arguments, so any instance built without explicit dates takes its ranges from the clock when it
 * is constructed.
 */
package cn.valrorio.common.models

import java.util.Calendar

/**
 * Several filters come as a single-choice field plus a multi-choice list; nothing here keeps each
 * pair consistent, so callers decide which one is read.
 */
data class SoldFilterParams(
    var pageIndex:          Int              = 1,
    var location:           String           = "全部",
    var carport:            String           = "全部",  // 列表类筛选：单选时用此字段
    var carports:           List<String>     = emptyList(), // 列表类筛选：多选时用此字段
    var getcarChannel:      String           = "全部",  // 列表类筛选：单选时用此字段
    var getcarChannels:     List<String>     = emptyList(),
    var customerSources:    List<String>     = emptyList(),
    var payAccounts:        List<String>     = emptyList(),
    var items:              List<String>     = emptyList(),
    var brand:              String           = "全部",  // 品牌（单选）
    var brandInfo:          BrandFilterInfo  = BrandFilterInfo(),
    var getcarPerson:       PersonFilterRef  = PersonFilterRef(),   // 收车人（单选时用此字段）
    var getcarPersons:      List<PersonFilterRef> = emptyList(),    // 收车人（多选时用此字段）
    var salePerson:         PersonFilterRef  = PersonFilterRef(),   // 销售顾问（单选时用此字段）
    var salePersons:        List<PersonFilterRef> = emptyList(),    // 销售顾问（多选时用此字段）
    var churus:             List<String>     = emptyList(),
    var reports:            List<String>     = emptyList(),
    var carLabels:          List<String>     = emptyList(),
    var positive:           String           = "销售日期从近到远",
    var filter:             String           = "全部",
    var filters:            List<String>     = emptyList(),
    var saletype:           String           = "",
    var loan:               List<String>     = emptyList(),
    var links:              List<LinkBookFilterRef> = emptyList(),
    var kaipiaos:           List<String>     = emptyList(),
    var hechePersons:       List<PersonFilterRef> = emptyList(),
    var search:             String           = "",
    var dateType:           String           = "销售日期",
    var startDate:          String           = defaultStartDate(),
    var endDate:            String           = defaultEndDate(),
    var startInuseDate:     String           = defaultStartInuseDate(),
    var endInuseDate:       String           = defaultEndInuseDate(),
    var profit:             String           = "全部"
) {
    companion object {
        private fun pad(n: Int) = if (n < 10) "0$n" else "$n"
        /**
         * Returns the first day of the previous month as yyyy-MM-dd; stepping back a month also
         * rolls the year, so any day in January gives December 1st of the prior year.
         */
        fun defaultStartDate(): String {
            val cal = Calendar.getInstance()
            cal.add(Calendar.MONTH, -1)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar.MONTH is zero-based, hence the +1 before formatting.
            return "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        }
        fun defaultEndDate(): String {
            val cal = Calendar.getInstance()
            // getActualMaximum gives the current month's real last day, e.g. 30 for April, or 28
            // or 29 for February depending on the year.
            return "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        /**
         * Previous month as yyyy-MM, with the same January-to-December year rollover as
         * defaultStartDate.
         */
        fun defaultStartInuseDate(): String {
            val cal = Calendar.getInstance()
            cal.add(Calendar.MONTH, -1)
            return "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }
        /**
         * Current month as yyyy-MM, so the default in-use range spans two months.
         */
        fun defaultEndInuseDate(): String {
            val cal = Calendar.getInstance()
            return "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }
    }
}
