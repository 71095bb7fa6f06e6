package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private const val API_GET_SETTING = "attendance/get/setting"
private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

/**
 * Holds five labels, one through five. It is internal so other files in this module can read it
 * without exposing it outside the module.
 */
internal val defaultWeekList = listOf("一", "二", "三", "四", "五")

// Entry points that forward to the shared special-date page.
@Composable
fun SpecialDate(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Arguments pass through unchanged and in order, so all four wrappers render the same page and
    // behave identically for the same input.
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun SpecialDatePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceSpecialDateSpecialDatePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceSpecialDateSpecialDatePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}
