/*
 * Holds the settings for a date-time picker as an immutable data class. Every field has a default,
 * so callers set only what they need, and the confirm and cancel callbacks may stay null.
 */
package cn.valrorio.common.components

data class DateTimePickerOptions(
    val mode: DateTimePickerMode = DateTimePickerMode.YMDHM,
    val value: String? = null,
    val start: String? = null,
    val end: String? = null,
    val strictRange: Boolean = false,
    val prependData: List<PickerItem> = emptyList(),
    val appendData: List<PickerItem> = emptyList(),
    val format: String? = null,
    val supportAvoidance: Boolean = true,
    val useFullScreenWindow: Boolean = false,
    val onConfirm: ((PickerResult) -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
)
