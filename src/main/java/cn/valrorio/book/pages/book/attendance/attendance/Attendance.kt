package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private const val API_APPROVAL_COUNT: String = "attendance/get/approvalCount"

private const val API_APPROVAL_COUNT_ASKOFF: String = "attendance/get/approvalCount2"

private const val API_GROUP_LIST: String = "attendance/group/list"

private const val ROUTE_BOOKS: String = "pages/book/manage/books/books"

private const val ROUTE_OUT_CLOCK: String = "pages/book/attendance/out_clock/out_clock"

/** 考勤管理页，委托给统一考勤页。 */
@Composable
fun Attendance(
	params: Map<String, Any> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
	// Every entry point in this file forwards its arguments unchanged, so a change in behaviour
	// belongs in CashbookAttendancePage rather than in any one alias.
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** 考勤列表页入口，桥接到统一考勤页。 */
@Composable
fun AttendancePage(
	params: Map<String, Any> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
	// The defaults match the other aliases: with no arguments, params is empty and both back and
	// navigation do nothing. A caller that omits onNavigate gets a page whose links do nothing.
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** 按文件路径命名的入口别名，委托给统一考勤页。 */
@Composable
fun BookAttendanceAttendancePage(
	params: Map<String, Any> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
	// Keep this signature in step with the other aliases so that callers can swap one name for
	// another.
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}

/** Cashbook 命名的入口别名，内部复用统一考勤列表页实现。 */
@Composable
fun CashbookAttendancePageBuilder(
	params: Map<String, Any> = emptyMap(),
	modifier: Modifier = Modifier,
	onBack: () -> Unit = {},
	onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
	CashbookAttendancePage(
		params = params,
		modifier = modifier,
		onBack = onBack,
		onNavigate = onNavigate,
	)
}
