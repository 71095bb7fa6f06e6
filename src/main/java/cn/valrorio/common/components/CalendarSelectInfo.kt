/*
 * Holds a date string with an optional extras map, which is null when omitted.
 */
package cn.valrorio.common.components

data class CalendarSelectInfo(
    val date: String,
    val extra: Map<String, CalendarExtraValue>? = null,
)
