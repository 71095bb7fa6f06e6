/*
 * Holds a time picker's settings: its mode, initial value and string start/end bounds, extra
 * columns before and after the built-in ones, avoidance behavior, and optional confirm and cancel
 * callbacks; every field has a default.
 */
package cn.valrorio.common.components

data class TimePickerOptions(
    /**
     * picker 模式；默认 HOUR_MINUTE。
     */
    val mode: TimePickerMode = TimePickerMode.HOUR_MINUTE,
    /**
     * 初始值。
     */
    val value: String? = null,
    /**
     * 起始值。
     */
    val start: String? = null,
    /**
     * 结束值。
     */
    val end: String? = null,
    /**
     * 额外前置（左侧）列。
     */
    val prependData: List<PickerItem> = emptyList(),
    /**
     * 额外后置列。
     */
    val appendData: List<PickerItem> = emptyList(),
    /**
     * 是否随避让调整；默认 true。
     */
    val supportAvoidance: Boolean = true,
    /**
     * 确认回调，返回 [PickerResult]。
     */
    val onConfirm: ((PickerResult) -> Unit)? = null,
    /**
     * 取消/关闭回调。
     */
    val onCancel: (() -> Unit)? = null,
)
