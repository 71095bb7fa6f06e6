package cn.valrorio.book.pages.book.customer.customer

import cn.valrorio.common.components.DatePickerBothResult

/**
 * The customer page's date picker request. The onConfirm callback receives the picked result; the
 * date strings and activeDateField are carried as given.
 */
internal data class CustomerDatePickerRequest(
    val dateTypeOptions: List<String>,
    val dateType: String,
    val startDate: String,
    val endDate: String,
    val activeDateField: Int,
    val onConfirm: (DatePickerBothResult) -> Unit,
)
