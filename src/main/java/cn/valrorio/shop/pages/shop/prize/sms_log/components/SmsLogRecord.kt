/*
 * Holds one SMS log entry; every property has a default, so it builds with no arguments.
 */
package cn.valrorio.shop.pages.shop.prize.sms_log.components

data class SmsLogRecord(
    val type: Int = 0,
    val phone: String = "",
    val num: String = "",
    val status: Int = 0,
    val result: String = "",
    val time: String = "",
)
