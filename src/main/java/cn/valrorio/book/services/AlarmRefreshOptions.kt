/*
 * Options passed through initAlarmAsync to initAlarm, holding one show flag that is false by
 * default.
 */
package cn.valrorio.book.services

data class AlarmRefreshOptions(
    val show: Boolean = false
)
