package cn.valrorio.common.utils

/**
 * Start comes first, unlike cn.valrorio.common.models.DateRange, which takes the end date first.
 */
data class DateRange(
    val start: String,
    val end: String,
)
