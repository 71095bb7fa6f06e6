/*
 * Holds one follow-up record, with a default for every field, and flattens it into a map used as
 * route arguments.
 */
package cn.valrorio.book.pages.book.customer.records

// 跟进记录
data class RecordsFollowData(
    val id: Long = 0L,
    val userId: Long = 0L,
    val followPerson: RecordsFollowPerson = RecordsFollowPerson(),
    val type: String = "微信",
    val details: String = "",
    val imgList: List<String> = listOf(),
    val showAlarm: Boolean = false,
    val alarmTime: String = "",
    val alarmDate: String = "",
    val updateTime: String = "",
) {
    /**
     * Keys match the property names, and followPerson is nested as its own map rather than passed
     * as an object.
     */
    fun toRouteMap() = mapOf(
        "id" to id,
        "userId" to userId,
        "followPerson" to followPerson.toRouteMap(),
        "type" to type,
        "details" to details,
        "imgList" to imgList,
        "showAlarm" to showAlarm,
        "alarmTime" to alarmTime,
        "alarmDate" to alarmDate,
        "updateTime" to updateTime,
    )
}
