/*
 * Models one follow-up record with its person, contact type, details, images and alarm fields, and
 * flattens it into a map for route arguments.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal data class RecordsFollowData(
    val id: Long = 0,
    val userId: Long = 0,
    val followPerson: RecordsFollowPerson = RecordsFollowPerson(),
    val type: String = "微信",
    val details: String = "",
    val imgList: List<String> = emptyList(),
    val showAlarm: Boolean = false,
    val alarmTime: String = "",
    val alarmDate: String = "",
    val updateTime: String = "",
) {
    /**
     * The person is nested as its own map from RecordsFollowPerson.toRouteMap, and the keys match
     * the property names.
     */
    fun toRouteMap(): Map<String, Any> =
        mapOf(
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
