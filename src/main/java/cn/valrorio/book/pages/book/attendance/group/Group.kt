package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle

private const val API_GET_SETTING = "attendance/get/setting"

private const val API_GROUP_DELETE = "attendance/group/del"

private const val API_MANAGER_LIST = "attendance/group/manager/list"

private const val API_MEMBER_LIST = "attendance/group/member/list"

private const val API_NAME_UPDATE = "attendance/group/name/upt"

private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

private const val ROUTE_ADDRESS = "pages/book/attendance/location/address/address"

private const val ROUTE_MEMBER = "pages/book/attendance/member/member"

private const val ROUTE_PERMISSION = "pages/book/attendance/permission/permission"

private const val ROUTE_WORK_TIME = "pages/book/attendance/work_time/work_time"

/**
 * Turns off Android's extra font padding above and below the glyphs, so the group time text takes
 * only its line height and sits tighter.
 */
private val compactGroupTimeTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

// The entry points below are aliases that all render the shared group page.
@Composable
fun Group(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Arguments pass through unchanged, so a caller that omits them gives the page empty params
    // and back and navigate callbacks that do nothing.
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

/**
 * Each alias repeats Group's signature and defaults; change a default in one and change it in all.
 */
@Composable
fun GroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceGroupGroupPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceGroupGroupPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceGroupGroupPage(params, modifier, onBack, onNavigate)
}
