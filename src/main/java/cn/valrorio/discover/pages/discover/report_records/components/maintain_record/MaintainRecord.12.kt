package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetching the maintain record list and converting raw maps into person, item, sub-item and user models.
private const val maintainRecordPageSize = 10

private suspend fun fetchMaintainRecordList(
    bookId: Long,
    username: MaintainRecordPerson,
    searchText: String,
    page: Int,
): MaintainRecordResult {
    return withContext(Dispatchers.IO) {
        val userService = getUserService()
        val queryMap = mapOf(
            "bookId" to bookId,
            "userId" to userService.runtimeUserId,
            "personId" to username.userId,
            "search" to searchText,
            "currentPage" to page,
            "pageSize" to maintainRecordPageSize,
        )
        // 分页查询养护记录列表
        val result = getHttpManager().post("maintainRecord/get/records", queryMap)

        val code = result.responseCode()
        if (code != 200) {
            // A failed first page is not reported as last, but a failure on page 2 or later is,
            // which ends further paging.
            MaintainRecordResult(isLastPage = page > 1)
        } else {
            val data = result["data"].asMap()

            val records = data?.get("list").asRecordList().map { it.toMaintainRecordItem() }
            val pageInfo = data?.get("pageInfo").asMap()
            // The fallback passed to asBoolean treats a short page as the last one: 7 records
            // against a page size of 10 counts as last, while exactly 10 does not.
            val isLastPage = pageInfo?.get("isLastPage").asBoolean(records.size < maintainRecordPageSize)

            MaintainRecordResult(
                records = records,
                isLastPage = isLastPage,
            )
        }
    }
}

private fun Any?.toMaintainRecordPerson(): MaintainRecordPerson {
    // Input that is not a map yields an empty person.
    val map = asMap() ?: return MaintainRecordPerson()
    return MaintainRecordPerson(
        userId = (map["userId"] ?: map["id"]).asLong(),
        name = map["name"].asString(),
        source = map,
    )
}

private fun Map<String, Any?>.toMaintainRecordItem(): MaintainRecordItem {
    val user = get("user").asMap().toMaintainRecordUser()
    val subRecord = get("maintainRecord").asMap()
    // An empty maintainRecord map yields a null subItem rather than a sub item full of default
    // values.
    val subItem = subRecord?.takeIf { it.isNotEmpty() }?.toMaintainRecordSubItem()
    // Price is kept both as its raw text and as a number for arithmetic.
    val priceRaw = get("price")

    return MaintainRecordItem(
        id = get("id").asString(),
        orderId = get("orderId").asString(),
        brandLogo = get("brandLogo").asString(),
        brandName = get("brandName").asString(),
        vin = get("vin").asString(),
        price = priceRaw.asString(),
        priceNumber = priceRaw.asDouble(),
        count = get("count").asInt(),
        date = get("date").asString(),
        result = get("result").asString(),
        user = user,
        subItem = subItem,
        maintainRecordTip = get("maintainRecordTip").asString(),
        reportUrl = get("reportUrl").asString(),
        token = get("token").asString(),
        configImg = get("configImg").asString(),
        source = this,
    )
}

private fun Map<String, Any?>.toMaintainRecordSubItem(): MaintainRecordSubItem {
    val priceRaw = get("price")
    return MaintainRecordSubItem(
        id = get("id").asString(),
        orderId = get("orderId").asString(),
        price = priceRaw.asString(),
        priceNumber = priceRaw.asDouble(),
        count = get("count").asInt(),
        date = get("date").asString(),
        result = get("result").asString(),
        user = get("user").asMap().toMaintainRecordUser(),
        source = this,
    )
}

/**
 * A null map yields a default user rather than null.
 */
private fun Map<String, Any?>?.toMaintainRecordUser(): MaintainRecordUser {
    if (this == null) {
        return MaintainRecordUser()
    }
    return MaintainRecordUser(
        name = get("name").asString(),
        portraitUrl = get("portraitUrl").asString(),
        source = this,
    )
}

/**
 * Numbers are converted and numeric strings parsed, so "12.5" gives 12.5. Unparsable strings, null
 * and other types give defaultValue (0.0).
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}
