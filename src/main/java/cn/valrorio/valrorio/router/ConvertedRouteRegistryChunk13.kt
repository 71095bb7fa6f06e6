/*
 * Resolves a normalized route name to one of the attendance, statistics and assorted other book
 * pages, and composes it with the entry's params. Every page gets a back callback. All but the
 * custom edit-item page also get the navigate callback, which pushes a new route together with a
 * payload. The Boolean result tells the caller whether this function drew a page: true for one of
 * its keys, false otherwise.
 */
package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.adjust_price.records.cars.CashbookAdjustPriceRecordsCarsPageBuilder
import cn.valrorio.book.pages.book.adjust_price.records.records.CashbookAdjustPriceRecordsPageBuilder
import cn.valrorio.book.pages.book.attendance.askoff.approval.BookAttendanceAskoffApprovalApprovalPage
import cn.valrorio.book.pages.book.attendance.askoff.askoff.BookAttendanceAskoffAskoffAskoffPage
import cn.valrorio.book.pages.book.attendance.askoff.records.BookAttendanceAskoffRecordsRecordsPage
import cn.valrorio.book.pages.book.attendance.permission.BookAttendancePermissionPermissionPage
import cn.valrorio.book.pages.book.attendance.route.details.BookAttendanceRouteDetailsDetailsPage
import cn.valrorio.book.pages.book.attendance.route.route.BookAttendanceRouteRouteRoutePage
import cn.valrorio.book.pages.book.attendance.special_date.BookAttendanceSpecialDateSpecialDatePage
import cn.valrorio.book.pages.book.attendance.take_clock.BookAttendanceTakeClockTakeClockPage
import cn.valrorio.book.pages.book.attendance.work_time.BookAttendanceWorkTimeWeekPage
import cn.valrorio.book.pages.book.attendance.work_time.BookAttendanceWorkTimeWorkTimePage
import cn.valrorio.book.pages.book.common.custom.BookCommonCustomAddPage
import cn.valrorio.book.pages.book.shenpi.select.CashbookShenpiSelectPageBuilder
import cn.valrorio.book.pages.book.statistics.investment.create.BookStatisticsInvestmentCreateCreatePage
import cn.valrorio.book.pages.book.statistics.investment.details.BookStatisticsInvestmentDetailsDetailsPage
import cn.valrorio.book.pages.book.statistics.investment.record.BookStatisticsInvestmentRecordRecordPage
import cn.valrorio.book.pages.book.statistics.profits.analysis.BookStatisticsProfitsAnalysisAnalysisPage
import cn.valrorio.book.pages.book.statistics.profits.bills.BookStatisticsProfitsBillsBillsPage
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.BookStatisticsStatisticsComponentsComplexComponentsDatePage
import cn.valrorio.book.pages.book.tips.CashbookTipsPage
import cn.valrorio.book.pages.book.uncleared.setting.BookUnclearedSettingPage
import cn.valrorio.book.pages.home.components.BookHomeComponentsMoreSortPage

/**
 * Chunk 13 of [ConvertedRouteRegistry]: attendance, statistics and the book's other pages. Returns false for a name it does not handle.
 */
@Composable
internal fun renderChunk13(normalizedName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Keyed on actions: the lambda is reused across recompositions and rebuilt only when another
    // RouteActions instance arrives, so pages receiving it see a stable reference.
    val onBack = remember(actions) { { actions.navBack() } }
    // The route and payload go to pushName untouched. Like onBack, this is remembered before the
    // when, so the remember calls happen even when the name falls through to else.
    val onNavigate = remember(actions) { { route: String, payload: Map<String, Any?> -> actions.pushName(route, payload) } }
    // Matching is exact, and path depth varies by key. "pages/book/attendance/work_time/week" and
    // "pages/book/uncleared/setting" do not repeat their last segment, unlike
    // "work_time/work_time". Spelling is also literal across sibling keys:
    // "pages/book/adjust-price/records/records/records" has a hyphen while
    // "pages/book/adjust_price/records/cars/cars" has an underscore, so
    // "pages/book/adjust_price/records/records/records" returns false. The
    // "pages/book/common/custom/editItem" key is matched case-sensitively, and its page receives
    // only params and onBack.
    when (normalizedName) {
        "pages/book/attendance/take_clock/take_clock" -> BookAttendanceTakeClockTakeClockPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/askoff/askoff/askoff" -> BookAttendanceAskoffAskoffAskoffPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/askoff/approval/approval" -> BookAttendanceAskoffApprovalApprovalPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/askoff/records/records" -> BookAttendanceAskoffRecordsRecordsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/permission/permission" -> BookAttendancePermissionPermissionPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/route/route/route" -> BookAttendanceRouteRouteRoutePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/route/details/details" -> BookAttendanceRouteDetailsDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/special_date/special_date" -> BookAttendanceSpecialDateSpecialDatePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/work_time/work_time" -> BookAttendanceWorkTimeWorkTimePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/attendance/work_time/week" -> BookAttendanceWorkTimeWeekPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/investment/create/create" -> BookStatisticsInvestmentCreateCreatePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/investment/details/details" -> BookStatisticsInvestmentDetailsDetailsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/investment/record/record" -> BookStatisticsInvestmentRecordRecordPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/profits/bills/bills" -> BookStatisticsProfitsBillsBillsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/profits/analysis/analysis" -> BookStatisticsProfitsAnalysisAnalysisPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/statistics/statistics/components/complex/components/date" -> BookStatisticsStatisticsComponentsComplexComponentsDatePage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/tips/tips" -> CashbookTipsPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/uncleared/setting" -> BookUnclearedSettingPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/shenpi/select/select" -> CashbookShenpiSelectPageBuilder(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/adjust-price/records/records/records" -> CashbookAdjustPriceRecordsPageBuilder(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/adjust_price/records/cars/cars" -> CashbookAdjustPriceRecordsCarsPageBuilder(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        "pages/book/common/custom/editItem" -> BookCommonCustomAddPage(params = entry.params, onBack = onBack)
        "pages/book/home/components/more-sort" -> BookHomeComponentsMoreSortPage(params = entry.params, onBack = onBack, onNavigate = onNavigate)
        else -> return false
    }
    // Reached only after a branch composed its page. An unmatched name has already returned false
    // through else, so true always means a page from this chunk was drawn for this composition.
    return true
}
