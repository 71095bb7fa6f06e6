package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Request and route constants, and the composable entry points that all forward to the shared page.

private const val DEFAULT_PORTRAIT_URL =
    "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

/**
 * Must match the last path segment of DEFAULT_PORTRAIT_URL; change both together or the file name
 * and the URL will name different images.
 */
private const val DEFAULT_PORTRAIT_FILE = "46aeda5af72f44ba818423c6cb54799a.png"

/**
 * Endpoint paths carry no leading slash; add new ones in the same form.
 */
private const val API_MY_STATISTICS = "attendance/get/myStatisticsData"

private const val API_ATTENDANCE_SETTING = "attendance/get/setting"

private const val API_GROUP_LIST = "attendance/group/list"

private const val API_RECORDS = "attendance/get/records"

private const val API_ROUTE_RECORDS = "attendance/get/routeRecords"

private const val API_CHECK_APPROVAL = "attendance/check/approval"

private const val API_APPROVAL = "attendance/get/approval"

private const val API_ASKOFF_COUNT = "attendance/get/askoffCount"

private const val API_SET_CLOCK_STATUS = "attendance/set/clockStatus"

/**
 * Route paths also omit a leading slash and repeat the final folder as the page name.
 */
private const val ROUTE_APPROVAL = "pages/book/attendance/approval/approval"

private const val ROUTE_ASKOFF_RECORDS = "pages/book/attendance/askoff/records/records"

private const val ROUTE_PATCH_CLOCK = "pages/book/attendance/patch_clock/patch_clock"

private const val ROUTE_ROUTE_RECORDS = "pages/book/attendance/route/route/route"

/**
 * All four entry points pass their arguments through unchanged. Called with no arguments, the
 * shared page gets empty params and no-op back and navigate callbacks.
 */
@Composable
fun MyCollect(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun MyCollectPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceCollectMyCollectMyCollectPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceCollectMyCollectMyCollectPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}
