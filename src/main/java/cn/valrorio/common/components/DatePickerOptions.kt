/*
 * Groups the settings for a date picker in one immutable data class: the mode, the initial value
 * and bounds as strings, the ordering, extra leading and trailing items, special and quick
 * options, row sizing, and callbacks.
 */
package cn.valrorio.common.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so DatePickerOptions() gives year-month-day mode, ascending order, 48
 * dp items, five visible items, and null strings and callbacks.
 */
data class DatePickerOptions(
    val mode: DatePickerMode = DatePickerMode.YEAR_MONTH_DAY, // 选择器模式
    val value: String? = null, // 初始值（字符串形式）
    val start: String? = null, // 起始边界（字符串）
    val end: String? = null, // 结束边界（字符串）
    val sortOrder: DatePickerSortOrder = DatePickerSortOrder.ASC,
    val format: String? = null,
    val prependData: List<PickerItem> = emptyList(),
    val appendData: List<PickerItem> = emptyList(),
    val specialOption: DatePickerSpecialOption? = null,
    val quickOptions: List<DatePickerQuickOption> = emptyList(),
    val itemHeight: Dp = 48.dp,
    val visibleItemCount: Int = 5,
    val supportAvoidance: Boolean = true,
    val onConfirm: ((PickerResult) -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
)
