/*
 * Holds one prize's detail as an immutable value, and toRouteMap turns it into plain nested maps
 * and lists keyed by property name, copying only chosen fields of the nested items.
 */
package cn.valrorio.shop.pages.shop.prize.detail

/**
 * Every property has a default, so PrizeDetailData() gives zero id and likeCount, blank strings,
 * empty lists, prizeType 1, prizeTimes "1", and -1 for status and personType.
 */
data class PrizeDetailData(
    val id: Long = 0L,
    val num: String = "",
    val prizeType: Int = 1,
    val status: Int = -1,
    val userInfo: PrizeUserInfo = PrizeUserInfo(),
    val startTime: String = "",
    val endTime: String = "",
    val prizeTimes: String = "1",
    val likeCount: Int = 0,
    val remarks: String = "",
    val personType: Int = -1,
    val phoneList: List<PrizePhoneItem> = emptyList(),
    val settingList: List<PrizeSettingItem> = emptyList(),
    val recordList: List<PrizeRecordItem> = emptyList(),
    val likeList: List<PrizeLikeGroup> = emptyList(),
) {
    /**
     * mapOf keeps insertion order, so keys come out in the listed order; empty lists map to empty
     * lists, not null, and likeList keeps two levels of nesting.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "num" to num,
        "prizeType" to prizeType,
        "status" to status,
        "userInfo" to mapOf("name" to userInfo.name, "phone" to userInfo.phone),
        "startTime" to startTime,
        "endTime" to endTime,
        "prizeTimes" to prizeTimes,
        "likeCount" to likeCount,
        "remarks" to remarks,
        "personType" to personType,
        "phoneList" to phoneList.map { mapOf("phone" to it.phone) },
        "settingList" to settingList.map {
            mapOf(
                "attributeName" to it.attributeName,
                "attributeValue" to it.attributeValue,
                "attributeRate" to it.attributeRate,
            )
        },
        "recordList" to recordList.map {
            mapOf("phone" to it.phone, "pname" to it.pname, "time" to it.time)
        },
        "likeList" to likeList.map { group ->
            mapOf(
                "phone" to group.phone,
                "likes" to group.likes.map { mapOf("phone" to it.phone, "time" to it.time) },
            )
        },
    )
}
