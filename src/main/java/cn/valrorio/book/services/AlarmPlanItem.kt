/*
 * Pairs an alarm with a type string and untyped, nullable bill and customer objects.
 */
package cn.valrorio.book.services

internal data class AlarmPlanItem(
    val type: String = "",
    val bill: Any? = null,
    val customer: Any? = null,
    val alarm: AlarmPlanAlarmInfo = AlarmPlanAlarmInfo(),
)
