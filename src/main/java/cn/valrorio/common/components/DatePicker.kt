/*
 * Builds a cascading year, month and day option tree and shows it in a LabelPicker, then turns the
 * picked row back into a formatted date string. LabelDatePicker puts open and close lambdas on the
 * given controller. Open builds the tree, works out the starting index for each column from
 * options.value, converts the quick options and passes it all to the inner LabelPickerController.
 * On confirm, resolveDatePickerResult checks quick options first, then the special option, then
 * reformats the numeric parts of the label. Calendar supplies today's date and the length of each
 * month.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Calendar
import java.util.GregorianCalendar

@Composable
fun LabelDatePicker(
    controller: DatePickerController = remember { DatePickerController() },
) {
    // Kept across recompositions, so the open and close lambdas always reach the same LabelPicker.
    val labelPickerController = remember { LabelPickerController() }

    // The lambda is reassigned on each recomposition, but remember keeps the same instance while
    // labelPickerController lives. Until LabelDatePicker has composed, controller.open is still
    // the default no-op.
    controller.open = remember(labelPickerController) {
        { options: DatePickerOptions ->
            val data = buildDatePickerData(options)
            val defaultIndexes = calculateDefaultIndexes(data, options.value, options.mode, options.specialOption)
            val quickOptions = options.quickOptions.mapNotNull { option ->
                val label = option.label.trim()
                // Quick options with blank labels are dropped, and a missing value falls back to
                // the trimmed label.
                if (label.isEmpty()) null else LabelPickerQuickOption(label = label, value = option.value ?: label, subLabel = option.subLabel)
            }
            labelPickerController.open(
                LabelPickerOptions(
                    data = data,
                    value = defaultIndexes,
                    itemHeight = options.itemHeight,
                    visibleItemCount = options.visibleItemCount,
                    supportAvoidance = options.supportAvoidance,
                    closeOnClickMask = true,
                    quickOptions = quickOptions,
                    onConfirm = { result ->
                        options.onConfirm?.invoke(resolveDatePickerResult(result, data, options))
                    },
                    onCancel = options.onCancel,
                )
            )
        }
    }
    controller.close = remember(labelPickerController) {
        { labelPickerController.close() }
    }

    LabelPicker(controller = labelPickerController)
}

/**
 * A null start parses from "" to 1970-01-01. A null end becomes December 31 of the year ten years
 * after the current year.
 */
private fun buildDatePickerData(options: DatePickerOptions): List<PickerItem> {
    val today = todayInfo()
    val start = parseDate(options.start, "")
    val end = parseDate(options.end, "${today.year + 10}-12-31")
    val dateData = when (options.mode) {
        DatePickerMode.YEAR -> generateYears(start, end)
        DatePickerMode.YEAR_MONTH -> generateYearMonths(start, end)
        DatePickerMode.YEAR_MONTH_DAY -> generateYearMonthDays(start, end)
    }
    // DESC reverses only the top-level year list, so months and days stay in ascending order.
    val sortedData = if (options.sortOrder == DatePickerSortOrder.DESC) dateData.reversed() else dateData
    // Prepended and appended items sit outside the sorted span, so they are never reversed.
    val data = options.prependData + sortedData + options.appendData
    if (options.specialOption == null || options.specialOption.label.isBlank()) return data
    val specialItem = buildSpecialItem(options.mode, options.specialOption)
    // Any position other than PREPEND puts the special item at the end.
    return if (options.specialOption.position == DatePickerSpecialPosition.PREPEND) {
        listOf(specialItem) + data
    } else {
        data + specialItem
    }
}

private fun resolveDatePickerResult(
    result: PickerResult,
    data: List<PickerItem>,
    options: DatePickerOptions,
): PickerResult {
    // Order of priority: a quick-option match wins over the special option, and both win over date
    // formatting.
    val quickValue = resolveQuickResult(result, options.quickOptions)
    if (quickValue.isNotEmpty()) {
        return result.copy(label = quickValue)
    }
    val specialValue = resolveSpecialResult(data, result, options.specialOption)
    if (specialValue.isNotEmpty()) {
        return result.copy(label = specialValue)
    }
    // Segments that are not numbers are dropped, which shifts later parts forward. If there is no
    // numeric first part, the result is returned unchanged.
    val parts = result.label.split("-").mapNotNull { it.toIntOrNull() }
    val year = parts.getOrNull(0) ?: return result
    val month = parts.getOrNull(1) ?: 1
    val day = parts.getOrNull(2) ?: 1
    // The tokens are replaced literally, so "2024-03-07" with the format "dd/MM/yyyy" becomes
    // "07/03/2024". A month or day that is missing defaults to 1, so a custom format in YEAR mode
    // renders "MM" as "01".
    val format = options.format ?: when (options.mode) {
        DatePickerMode.YEAR -> "yyyy"
        DatePickerMode.YEAR_MONTH -> "yyyy-MM"
        DatePickerMode.YEAR_MONTH_DAY -> "yyyy-MM-dd"
    }
    return result.copy(
        label = format
            .replace("yyyy", year.toString())
            .replace("MM", month.toString().padStart(2, '0'))
            .replace("dd", day.toString().padStart(2, '0')),
    )
}

/**
 * Returns the matched option's trimmed value, or "" when none matches. An option matches on its
 * value against the first entry of result.value, or on its value or label against the trimmed
 * result label.
 */
private fun resolveQuickResult(result: PickerResult, options: List<DatePickerQuickOption>): String {
    val resultValue = result.value.firstOrNull().orEmpty()
    val resultLabel = result.label.trim()
    return options.firstNotNullOfOrNull { option ->
        val label = option.label.trim()
        val value = (option.value ?: label).trim()
        if ((value.isNotEmpty() && value == resultValue) || (resultLabel.isNotEmpty() && (resultLabel == value || resultLabel == label))) value else null
    }.orEmpty()
}

/**
 * Each extra level gets a blank " " placeholder child, so the special item fills every column. In
 * YEAR_MONTH_DAY mode the chain is label, then " ", then " ".
 */
private fun buildSpecialItem(mode: DatePickerMode, option: DatePickerSpecialOption): PickerItem {
    val value = option.value ?: option.label
    val empty = PickerItem(" ", " ")
    return when (mode) {
        DatePickerMode.YEAR -> PickerItem(option.label, value)
        DatePickerMode.YEAR_MONTH -> PickerItem(option.label, value, listOf(empty))
        DatePickerMode.YEAR_MONTH_DAY -> PickerItem(option.label, value, listOf(PickerItem(" ", " ", listOf(empty))))
    }
}

/**
 * Only the first column index is checked, because the special item sits at the top level.
 */
private fun resolveSpecialResult(data: List<PickerItem>, result: PickerResult, option: DatePickerSpecialOption?): String {
    if (option == null || result.index.isEmpty()) return ""
    val item = data.getOrNull(result.index[0]) ?: return ""
    val value = option.value ?: option.label
    return if (item.label == option.label || item.value == value) value else ""
}

// Parses "yyyy-MM-dd"; missing or invalid parts fall back to 1970-01-01.
private fun parseDate(dateStr: String?, default: String): DateInfo {
    val parts = (dateStr ?: default).split('-').mapNotNull { it.toIntOrNull() }
    return DateInfo(parts.getOrNull(0) ?: 1970, parts.getOrNull(1) ?: 1, parts.getOrNull(2) ?: 1)
}

private fun generateYears(start: DateInfo, end: DateInfo): List<PickerItem> {
    val years = mutableListOf<PickerItem>()
    // The year range includes both ends. If start.year is greater than end.year, the range is
    // empty and no years are produced.
    for (year in start.year..end.year) {
        years.add(PickerItem(label = "$year", value = "$year"))
    }
    return years
}

private fun generateYearMonths(start: DateInfo, end: DateInfo): List<PickerItem> {
    val data = mutableListOf<PickerItem>()
    for (year in start.year..end.year) {
        val months = mutableListOf<PickerItem>()
        // Only the first and last years are clipped. A start month of 5 and an end month of 2 one
        // year later give months 5–12, then months 1–2.
        val monthStart = if (year == start.year) start.month else 1
        val monthEnd = if (year == end.year) end.month else 12
        for (month in monthStart..monthEnd) {
            // The label is padded to two digits but the value is not ("03" and "3"). findIndexes
            // matches on the value.
            months.add(PickerItem(label = "$month".padStart(2, '0'), value = "$month"))
        }
        data.add(PickerItem(label = "$year", value = "$year", children = months))
    }
    return data
}

private fun generateYearMonthDays(start: DateInfo, end: DateInfo): List<PickerItem> {
    val data = mutableListOf<PickerItem>()
    for (year in start.year..end.year) {
        val months = mutableListOf<PickerItem>()
        val monthStart = if (year == start.year) start.month else 1
        val monthEnd = if (year == end.year) end.month else 12
        for (month in monthStart..monthEnd) {
            val days = mutableListOf<PickerItem>()
            // GregorianCalendar accounts for leap years, so February has 28 or 29 entries.
            val daysInMonth = daysInMonth(year, month)
            // Days are clipped only in the exact start month and end month. Every other month runs
            // from 1 to its full length.
            val dayStart = if (year == start.year && month == start.month) start.day else 1
            val dayEnd = if (year == end.year && month == end.month) end.day else daysInMonth
            for (day in dayStart..dayEnd) {
                days.add(PickerItem(label = "$day".padStart(2, '0'), value = "$day"))
            }
            months.add(PickerItem(label = "$month".padStart(2, '0'), value = "$month", children = days))
        }
        data.add(PickerItem(label = "$year", value = "$year", children = months))
    }
    return data
}

private fun calculateDefaultIndexes(
    data: List<PickerItem>,
    value: String?,
    mode: DatePickerMode,
    specialOption: DatePickerSpecialOption?,
): List<Int> {
    val length = getModeDepth(mode)
    // If the value equals the special option's value or label, the special row is selected and the
    // remaining columns are set to 0.
    if (specialOption != null && !value.isNullOrEmpty() && (value == (specialOption.value ?: specialOption.label) || value == specialOption.label)) {
        val specialIndex = findSpecialIndex(data, specialOption)
        if (specialIndex != -1) return padIndexes(listOf(specialIndex), length)
    }
    val parts = if (value.isNullOrEmpty()) emptyList() else value.split('-').mapNotNull { it.toIntOrNull() }
    // If the value has no numeric parts, the picker starts at today's date. If today is out of
    // range, findIndexes falls back to zeros.
    if (parts.isEmpty()) {
        val today = todayInfo()
        val fallback = when (mode) {
            DatePickerMode.YEAR -> listOf(today.year)
            DatePickerMode.YEAR_MONTH -> listOf(today.year, today.month)
            DatePickerMode.YEAR_MONTH_DAY -> listOf(today.year, today.month, today.day)
        }
        return padIndexes(findIndexes(data, fallback), length)
    }
    return padIndexes(findIndexes(data, parts), length)
}

private fun findIndexes(data: List<PickerItem>, values: List<Int>): List<Int> {
    val indexes = mutableListOf<Int>()
    var currentData = data
    for (value in values) {
        // The match compares against the unpadded value string, so month 3 matches "3", not "03".
        val index = currentData.indexOfFirst { it.value == "$value" }
        if (index != -1) {
            indexes.add(index)
            currentData = currentData[index].children
        } else {
            indexes.add(0)
            currentData = currentData.firstOrNull()?.children ?: emptyList()
        }
    }
    return indexes
}

private fun findSpecialIndex(data: List<PickerItem>, option: DatePickerSpecialOption): Int {
    val value = option.value ?: option.label
    return data.indexOfFirst { it.label == option.label || it.value == value }
}

private fun getModeDepth(mode: DatePickerMode): Int = when (mode) {
    DatePickerMode.YEAR -> 1
    DatePickerMode.YEAR_MONTH -> 2
    DatePickerMode.YEAR_MONTH_DAY -> 3
}

/**
 * Pads with zeros up to the column count, so [4] in YEAR_MONTH_DAY mode becomes [4, 0, 0].
 */
private fun padIndexes(indexes: List<Int>, length: Int): List<Int> {
    val result = indexes.toMutableList()
    while (result.size < length) result.add(0)
    return result
}

private fun todayInfo(): TodayInfo {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so adding 1 gives a month from 1 to 12.
    return TodayInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
}

private fun daysInMonth(year: Int, month: Int): Int {
    // The GregorianCalendar constructor takes a zero-based month, hence month - 1.
    return GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
}
