package cn.valrorio.book.pages.book.customer.customer

import cn.valrorio.common.components.DatePickerBothResult

/**
 * Private to this file. The onConfirm callback receives the picked result; the date strings and
 * activeDateField are carried as given.
 */
private data class CustomerDatePickerRequest(
    val dateTypeOptions: List<String>,
    val dateType: String,
    val startDate: String,
    val endDate: String,
    val activeDateField: Int,
    val onConfirm: (DatePickerBothResult) -> Unit,
)
