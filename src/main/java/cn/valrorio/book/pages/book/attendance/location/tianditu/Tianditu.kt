package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.SelectSingleOptionInputItem

private const val API_GET_COORDINATE = "other/get/coordinate"

private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

/**
 * Same value as the 200 entry in aroundOptions.
 */
private const val DEFAULT_AROUND = 200

private const val TIANDITU_MAX_DIFF_DEGREE = 5.0

private const val MAP_BOTTOM_MASK_HEIGHT = 30

/**
 * Each option pairs a label (the number followed by "米内") with the raw number as its value. For
 * example, 500 gives the label "500米内" and the value 500.
 */
private val aroundOptions = listOf(
    100,
    200,
    300,
    400,
    500,
    600,
    700,
    800,
    900,
    1000,
    1500,
    2000,
    2500,
    3000
).map { SelectSingleOptionInputItem("${it}米内", it) }

/**
 * All four entry points pass their arguments unchanged to
 * BookAttendanceLocationTiandituTiandituPage. Change behaviour there, not in these wrappers.
 */
@Composable
fun Tianditu(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun TiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceLocationTiandituTiandituPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceLocationTiandituTiandituPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceLocationTiandituTiandituPage(params, modifier, onBack, onNavigate)
}
