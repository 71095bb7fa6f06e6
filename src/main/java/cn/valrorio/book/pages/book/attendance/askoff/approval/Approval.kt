package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.runtime.Composable

private const val API_GET_SETTING = "attendance/get/setting"
private const val API_HANDLE_ASKOFF = "attendance/handle/askoff"
private const val API_MANAGER_LIST = "attendance/group/manager/list"

// === 外部路由入口 ===

@Composable
fun Approval(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Alias route to the same page with the same params and callbacks, so every entry renders
 * identically.
 */
@Composable
fun AttendanceAskoffApprovalApprovalPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Any parameter added to the shared page must be forwarded here and above too, or this route falls
 * back to its default.
 */
@Composable
fun CashbookAttendanceAskoffApprovalApprovalPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }) {
    BookAttendanceAskoffApprovalApprovalPage(params, onBack = onBack, onNavigate = onNavigate)
}
