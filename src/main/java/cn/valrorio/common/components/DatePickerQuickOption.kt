/*
 * Describes one quick option: a required label with an optional value and sub-label.
 */
package cn.valrorio.common.components

data class DatePickerQuickOption(
    val label: String,
    val value: String? = null,
    val subLabel: String? = null,
)
