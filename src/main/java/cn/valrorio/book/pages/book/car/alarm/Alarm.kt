package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

// Entry composables for the car alarm page. Each one forwards its parameters to the shared alarm page.
// The constants and logger below are used by the rest of the alarm page.
@Composable
fun Alarm(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // With the defaults, the page gets an empty params map, and its back and navigate callbacks do
    // nothing.
    BookCarAlarmAlarmPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Same forwarding and defaults as Alarm, so each of these names opens the same page.
 */
@Composable
fun AlarmPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarAlarmAlarmPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CarAlarmAlarmPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarAlarmAlarmPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

private const val DEFAULT_PORTRAIT = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
private const val ROUTE_PERMISSION = "pages/book/common/permission/permission"
private const val ROUTE_SELECTOR = "pages/book/car/alarm/selector"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val MAX_IMAGE_COUNT = 3
private const val ALARM_MEMBER_EVENT_ID = "car_alarm_member_event"
private val logger = Logger("BookCarAlarm")

/**
 * Type codes 0 to 3 each pair with one label: single, yearly, monthly and daily reminder.
 */
private val periodOptions = listOf(
    PeriodOption(name = "单次提醒", type = 0),
    PeriodOption(name = "每年提醒", type = 1),
    PeriodOption(name = "每月提醒", type = 2),
    PeriodOption(name = "每日提醒", type = 3)
)
