package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.PickerItem

// ─── API 地址 ─────────────────────────────────────────────────────────────────

private const val API_GET_COORDINATE = "other/get/coordinate"

private const val API_SEARCH_LOCATION = "other/search/location"

private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

// ─── 业务常量 ─────────────────────────────────────────────────────────────────

/** 周围检测范围选项（米） */
private val aroundOptions = listOf(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1500, 2000, 2500, 3000)
    .map { PickerItem("${it}米内", it.toString()) }

/**
 * Forwards every argument unchanged to BookAttendanceLocationLocationLocationPage; with the
 * defaults it gets an empty params map and callbacks that do nothing.
 */
@Composable
fun Location(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

/**
 * Same delegation as Location under another name, so keep the parameter lists identical.
 */
@Composable
fun LocationPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

/**
 * Same delegation as Location; a change to the target's signature must be made here too.
 */
@Composable
fun AttendanceLocationLocationLocationPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)

/**
 * Same delegation as Location, with the same defaults.
 */
@Composable
fun CashbookAttendanceLocationLocationLocationPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (pagePath: String, map: Map<String, Any>) -> Unit = { _, _ -> },
) = BookAttendanceLocationLocationLocationPage(params, modifier, onBack, onNavigate)
