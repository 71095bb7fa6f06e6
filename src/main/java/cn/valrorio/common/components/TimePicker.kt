/*
 * Builds a nested hour, minute and second list and shows it through a LabelPicker. AppTimePicker
 * sets open and close lambdas on the controller. Open parses the start and end bounds and builds
 * the tree for the chosen mode. It then adds the prepended and appended items and picks the
 * starting indexes from the given value or the current clock. Finally it hands everything to the
 * label picker. TimePicker only delegates to AppTimePicker.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Uni
import java.util.Calendar

private const val TIME_PICKER_DEFAULT_START = ""
/**
 * Used when options.end is null or blank, so the range can reach the last second of the day.
 */
private const val TIME_PICKER_DEFAULT_END = "23:59:59"

@Composable
fun AppTimePicker(
    controller: TimePickerController = androidx.compose.runtime.remember { TimePickerController() },
) {
    val labelPickerController = androidx.compose.runtime.remember { LabelPickerController() }
    // The lambda is remembered per labelPickerController, so recomposition keeps the same open
    // function while that inner controller stays the same.
    controller.open =
        androidx.compose.runtime.remember(labelPickerController) {
            { options: TimePickerOptions ->
                Uni.hideKeyboard()

                val mode = options.mode
                val start = parseTime(options.start, TIME_PICKER_DEFAULT_START)
                val end = parseTime(options.end, TIME_PICKER_DEFAULT_END)

                val data = when (mode) {
                    TimePickerMode.HOUR -> generateHours(start, end)
                    TimePickerMode.HOUR_MINUTE -> generateHourMinutes(start, end)
                    TimePickerMode.HOUR_MINUTE_SECOND -> generateHourMinuteSeconds(start, end)
                }

                // Prepended items come before the generated hours, so the later index search runs
                // over this combined list, not over the hours alone.
                val finalData = options.prependData + data + options.appendData

                val indexes = calculateTimeDefaultIndexes(finalData, options.value, mode)

                labelPickerController.open(
                    LabelPickerOptions(
                        data = finalData,
                        value = indexes,
                        supportAvoidance = options.supportAvoidance,
                        onConfirm = options.onConfirm,
                        onCancel = options.onCancel,
                    ),
                )
            }
        }

    controller.close =
        androidx.compose.runtime.remember(labelPickerController) {
            {
                labelPickerController.close()
            }
        }

    LabelPicker(controller = labelPickerController)
}

@Composable
fun TimePicker(
    controller: TimePickerController = androidx.compose.runtime.remember { TimePickerController() },
) {
    AppTimePicker(controller = controller)
}


/**
 * 解析时间字符串
 */
private fun parseTime(
    timeText: String?,
    defaultText: String,
): TimeFullValue {
    // Null or blank input falls back to the default text. Non-numeric and missing parts become 0,
    // so "9:x" parses to 9, 0, 0.
    val cleanTime = timeText?.trim()?.takeIf { it.isNotEmpty() } ?: defaultText
    val parts =
        cleanTime.split(':').map {
            it.toIntOrNull() ?: 0
        }

    return TimeFullValue(
        hour = parts.getOrElse(0) { 0 },
        minute = parts.getOrElse(1) { 0 },
        second = parts.getOrElse(2) { 0 },
    )
}

/**
 * 生成小时列表
 */
private fun generateHours(
    start: TimeFullValue,
    end: TimeFullValue,
): List<PickerItem> {
    val data = mutableListOf<PickerItem>()
    // If the start hour is past the end hour, the range is empty and no items are produced.
    for (hour in start.hour..end.hour) {
        data.add(PickerItem(hour.formatTimePart(), hour.toString()))
    }
    return data
}

/**
 * 生成小时-分钟列表
 */
private fun generateHourMinutes(
    start: TimeFullValue,
    end: TimeFullValue,
): List<PickerItem> {
    val data = mutableListOf<PickerItem>()

    for (hour in start.hour..end.hour) {
        val minuteChildren = mutableListOf<PickerItem>()
        // Only the first hour is cut at the start minute and only the last hour at the end minute.
        // For example, 08:30 to 10:15 gives minutes 30–59, 0–59 and 0–15.
        val minuteStart = if (hour == start.hour) start.minute else 0
        val minuteEnd = if (hour == end.hour) end.minute else 59

        for (minute in minuteStart..minuteEnd) {
            minuteChildren.add(PickerItem(minute.formatTimePart(), minute.toString()))
        }

        data.add(
            PickerItem(
                label = hour.formatTimePart(),
                value = hour.toString(),
                children = minuteChildren,
            ),
        )
    }

    return data
}

/**
 * 生成小时-分钟-秒列表
 */
private fun generateHourMinuteSeconds(
    start: TimeFullValue,
    end: TimeFullValue,
): List<PickerItem> {
    val data = mutableListOf<PickerItem>()

    for (hour in start.hour..end.hour) {
        val minuteChildren = mutableListOf<PickerItem>()
        val minuteStart = if (hour == start.hour) start.minute else 0
        val minuteEnd = if (hour == end.hour) end.minute else 59

        for (minute in minuteStart..minuteEnd) {
            val secondChildren = mutableListOf<PickerItem>()
            // Seconds are cut only at the exact start or end hour-and-minute pair, and every
            // minute in between gets the full 0–59 range.
            val secondStart = if (hour == start.hour && minute == start.minute) start.second else 0
            val secondEnd = if (hour == end.hour && minute == end.minute) end.second else 59

            for (second in secondStart..secondEnd) {
                secondChildren.add(PickerItem(second.formatTimePart(), second.toString()))
            }

            minuteChildren.add(
                PickerItem(
                    label = minute.formatTimePart(),
                    value = minute.toString(),
                    children = secondChildren,
                ),
            )
        }

        data.add(
            PickerItem(
                label = hour.formatTimePart(),
                value = hour.toString(),
                children = minuteChildren,
            ),
        )
    }

    return data
}

/**
 * 格式化时间部分(补零)
 */
private fun Int.formatTimePart(): String = toString().padStart(2, '0')

/**
 * 计算默认索引
 */
private fun calculateTimeDefaultIndexes(
    data: List<PickerItem>,
    value: String?,
    mode: TimePickerMode,
): List<Int> {
    val values =
        if (!value.isNullOrBlank()) {
            // A given value is split like in parseTime, but it is not trimmed. A value with fewer
            // parts than the mode yields fewer indexes.
            value.split(':').map { it.toIntOrNull() ?: 0 }
        } else {
            val calendar = Calendar.getInstance()
            when (mode) {
                TimePickerMode.HOUR ->
                    listOf(calendar.get(Calendar.HOUR_OF_DAY))

                TimePickerMode.HOUR_MINUTE ->
                    listOf(
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                    )

                TimePickerMode.HOUR_MINUTE_SECOND ->
                    listOf(
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND),
                    )
            }
        }

    return findTimeIndexes(data, values)
}

/**
 * 查找时间索引
 */
private fun findTimeIndexes(
    data: List<PickerItem>,
    values: List<Int>,
): List<Int> {
    val indexes = mutableListOf<Int>()
    var currentData = data

    for (timeValue in values) {
        // Item values hold unpadded numbers, so the hour 9 matches "9" and not the "09" label.
        val index = currentData.indexOfFirst { it.value == timeValue.toString() }
        if (index != -1) {
            indexes.add(index)
            currentData = currentData[index].children
        } else {
            // An unmatched part selects index 0 and carries on in the first item's children. With
            // hours 0–23, the value 25:10 gives index 0, then the index of minute 10 under hour 0.
            indexes.add(0)
            currentData = currentData.firstOrNull()?.children ?: emptyList()
        }
    }

    return indexes
}
