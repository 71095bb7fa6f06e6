package cn.valrorio.discover.pages.discover.report_records.components.maintain

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads one page of maintenance records; a failed request past the first page marks the list as ended.
private suspend fun fetchMaintainRecords(
    bookId: Long,
    person: MaintainPerson,
    search: String,
    pageIndex: Int,
): MaintainRecordsResult = withContext(Dispatchers.IO) {
    // The page size of 10 here must match the 10 in the isLastPage fallback below, or the
    // end-of-list guess drifts.
    val response = httpManager.post(
        "carMaintain/get/records",
        mapOf(
            "bookId" to bookId,
            "userId" to userService.runtimeUserId,
            "personId" to person.userId,
            "search" to search,
            "currentPage" to pageIndex,
            "pageSize" to 10,
        ),
    )

    if (responseCode(response) != 200) {
        // A failed first page leaves isEnd false, so the list is not closed before anything has
        // loaded.
        return@withContext MaintainRecordsResult(isEnd = pageIndex > 1)
    }

    val data = response["data"].asMap()
    val records = data?.get("list").asRecordList().map(::toMaintainRecordItem)
    val pageInfo = data?.get("pageInfo").asMap()
    MaintainRecordsResult(
        records = records,
        isEnd = pageInfo?.get("isLastPage").asBoolean(defaultValue = records.size < 10),
    )
}

private fun Any?.toMaintainPerson(): MaintainPerson {
    val person = asMap()
    if (person == null) return MaintainPerson()
    return MaintainPerson(
        // "id" is only used when "userId" is absent
        userId = (person["userId"] ?: person["id"]).asLong(),
        name = person["name"].asString(),
        rawData = person,
    )
}

private fun Map<String, Any?>.toMaintainRecordItem(): MaintainRecordItem {
    return MaintainRecordItem(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        brandLogo = this["brandLogo"].asString(),
        brandName = this["brandName"].asString(),
        vin = this["vin"].asString(),
        priceText = this["price"].asString(),
        priceValue = this["price"].asDouble(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = this["user"].asMap().toMaintainUser(),
        maintainRecord = this["maintainRecord"].asMap()?.toMaintainSubRecord(),
        maintainRecordTip = this["maintainRecordTip"].asString(),
        rawData = this,
    )
}

private fun Map<String, Any?>.toMaintainSubRecord(): MaintainSubRecord {
    return MaintainSubRecord(
        id = this["id"].asString(),
        orderId = this["orderId"].asString(),
        priceText = this["price"].asString(),
        priceValue = this["price"].asDouble(),
        count = this["count"].asInt(),
        date = this["date"].asString(),
        result = this["result"].asString(),
        user = this["user"].asMap().toMaintainUser(),
        rawData = this,
    )
}

private fun Map<String, Any?>?.toMaintainUser(): MaintainUser {
    if (this == null) return MaintainUser()
    return MaintainUser(
        name = this["name"].asString(),
        portraitUrl = this["portraitUrl"].asString(),
        rawData = this,
    )
}

/**
 * Numbers convert directly, while an unparsable string or a non-number gives defaultValue: "12.5"
 * gives 12.5, "abc" gives 0.0.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}
