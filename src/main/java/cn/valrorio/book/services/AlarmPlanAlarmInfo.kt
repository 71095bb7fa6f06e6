/*
 * Describes one alarm by id, time, car system and content; every field has a default.
 */
package cn.valrorio.book.services

internal data class AlarmPlanAlarmInfo(
    val id: Long = 0,
    val alarmTime: Long = 0,
    val carSystem: String = "",
    val content: String = "",
)
