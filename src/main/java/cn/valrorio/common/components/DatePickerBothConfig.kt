/*
 * Carries a start-and-end date picker's settings: date type choices and formats, year bounds,
 * initial dates, active field, and confirm and hide callbacks.
 */
package cn.valrorio.common.components

class DatePickerBothConfig(
    val dateTypeOptions: List<String>,
    val dateTypeConfigList: List<DatePickerBothDateTypeConfig>,
    val dateType: String,
    val startYear: Int,
    val endYear: Int,
    val initialStartDate: String,
    val initialEndDate: String,
    val initialActiveDateField: Int,
    val supportAvoidance: Boolean,
    val onConfirm: (DatePickerBothResult) -> Unit,
    val onHide: () -> Unit
)
