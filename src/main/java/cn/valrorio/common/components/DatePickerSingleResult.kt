package cn.valrorio.common.components

/**
 * The chosen date is passed back as a string.
 */
data class DatePickerSingleResult(
    val date: String
)
