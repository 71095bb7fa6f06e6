/*
 * Carries a date picker's type options, current type and range, active field, and the callback
 * that receives the confirmed DatePickerBothResult.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import cn.valrorio.common.components.DatePickerBothResult

internal data class CustomerTipDatePickerRequest(
    val dateTypeOptions: List<String>,
    val dateType: String,
    val startDate: String,
    val endDate: String,
    val activeDateField: Int,
    val onConfirm: (DatePickerBothResult) -> Unit
)
