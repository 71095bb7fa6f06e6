package cn.valrorio.book.pages.book.customer.sold_records.sale

import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep

private fun SaleData.ensureDefaults(userId: Long): SaleData {
    // An amount of exactly "0" is treated as no amount at all
    val amountText = allMoney.value.trim()
    // Only the exact trimmed text "0" is cleared. "0.00" passes through unchanged.
    val normalizedAmount = if (amountText == "0") "" else allMoney.value.trim()
    return copy(
        ownerId = ownerId.ifBlank { if (userId > 0) userId.toString() else "" },
        name = name.ifBlank { "其他收入" },
        count = count.ifBlank { "1" },
        approval = approval.copy(
            status = when {
                // A missing amount overrides any stored approval status.
                normalizedAmount.isBlank() -> "未申请"
                approval.status.isBlank() -> "未申请"
                else -> approval.status
            },
            createTime = approval.createTime.ifBlank { currentDateTime() },
        ),
        date = date.ifBlank { currentDate() },
        allMoney = allMoney.copy(
            value = normalizedAmount,
            name = if (normalizedAmount.isBlank()) {
                "0"
            } else {
                // An existing display name wins. The formatted amount is only a fallback.
                allMoney.name.ifBlank { normalizedAmount.asDouble().formatAmount() }
            },
        ),
        lastApproval = lastApproval.ifBlank { "未申请" },
    )
}

/**
 * Count, date, ownerId and owner are not checked here. Any one of the listed fields being set is
 * enough.
 */
private fun SaleData.hasMeaningfulRouteData(): Boolean =
    saleId > 0L ||
        name.isNotBlank() ||
        price.isNotBlank() ||
        type.isNotBlank() ||
        allMoney.value.isNotBlank()

/**
 * Both price and count must parse above zero. For example, price "12.5" and count "2" give 25.0,
 * stored as value "25" or "25.00" depending on normalizeNumberText, with name formatted for
 * display.
 */
private fun SaleData.recalculateAmount(): SaleData {
    val price = price.asDouble()
    val count = count.asDouble()
    val result = if (price > 0.0 && count > 0.0) price * count else 0.0
    // A zero or negative product clears the whole money info, and the approval reset below then
    // applies.
    return if (result <= 0.0) {
        copy(allMoney = SaleMoneyInfo())
    } else {
        copy(
            allMoney = SaleMoneyInfo(
                name = result.formatAmount(),
                value = result.normalizeNumberText(2),
            )
        )
    }.resetApprovalWhenNoAmount()
}

/**
 * Any amount that is not above zero also drops the chosen flow and reply. recheckStep goes back to
 * 1, the same floor the parser enforces. Persons, person1 to person3 and createTime are kept.
 */
private fun SaleData.resetApprovalWhenNoAmount(): SaleData =
    if (allMoney.value.asDouble() > 0.0) {
        this
    } else {
        copy(
            approval = approval.copy(
                status = "未申请",
                flowId = 0L,
                flowName = "",
                recheck = false,
                recheckStep = 1,
                reply = "",
                remarks = "",
            ),
            lastApproval = "未申请",
        )
    }

/**
 * "code" takes precedence. "status" is read only when "code" is absent or null.
 */
internal fun Map<String, Any?>.responseStatus(): Int = (this["code"] ?: this["status"]).asInt()

internal fun Map<String, Any?>.responseMsg(fallback: String): String =
    this["msg"].asString().ifBlank { fallback }

/**
 * Keys and the nested allMoney shape match what toSaleData reads back.
 */
private fun SaleData.toPayload(): Map<String, Any?> = mapOf(
    "saleId" to saleId,
    "ownerId" to ownerId,
    "owner" to owner,
    "name" to name,
    "type" to type,
    "price" to price,
    "count" to count,
    "allMoney" to mapOf(
        "name" to allMoney.name,
        "value" to allMoney.value,
    ),
    "date" to date,
    "remarks" to remarks,
    "imgList" to imgList,
    "approval" to approval.toPayload(),
    "lastApproval" to lastApproval,
    "createTime" to createTime,
)

private fun SaleApprovalInfo.toPayload(): Map<String, Any?> = mapOf(
    "status" to status,
    "flowId" to flowId,
    "flowName" to flowName,
    "recheck" to recheck,
    "recheckStep" to recheckStep,
    "persons" to persons.map { it.toPayload() },
    "person1" to person1.toPayload(),
    "person2" to person2.toPayload(),
    "person3" to person3.toPayload(),
    "reply" to reply,
    "remarks" to remarks,
    "createTime" to createTime,
)

private fun SaleApprovalPerson.toPayload(): Map<String, Any?> = mapOf(
    "name" to name,
    "userId" to userId,
    "portrait" to portrait,
)

private fun SaleBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "customItem" to customItem,
)

/**
 * Any input that is not a map gives default book info.
 */
private fun Any?.toSaleBookInfo(): SaleBookInfo {
    val map = asMap() ?: return SaleBookInfo()
    return SaleBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString(),
        managerRole = map["managerRole"].asBoolean(),
        customItem = map["customItem"].asBoolean(),
    )
}

/**
 * A null or non-map input yields an all-default SaleData. The same defaults as ensureDefaults are
 * applied here for name, count and lastApproval.
 */
private fun Any?.toSaleData(): SaleData {
    val map = asMap() ?: return SaleData()
    val valueMap = map["allMoney"].asMap()
    // The amount is cleaned to two decimals before parsing. The name falls back to "0" only when
    // the value is blank. A parsed zero still gets a formatted name but an empty value.
    val moneyValue = valueMap?.get("value").asString().cleanDecimal(2)
    val amount = moneyValue.asDouble()
    return SaleData(
        saleId = map["saleId"].asLong(),
        ownerId = map["ownerId"].asString().trim(),
        owner = map["owner"].asString().trim(),
        name = map["name"].asString().trim().ifBlank { "其他收入" },
        type = map["type"].asString().trim(),
        price = map["price"].asString().cleanDecimal(2),
        count = map["count"].asString().cleanDecimal(1).ifBlank { "1" },
        allMoney = SaleMoneyInfo(
            name = if (moneyValue.isBlank()) "0" else amount.formatAmount(),
            value = if (amount > 0.0) amount.normalizeNumberText(2) else "",
        ),
        date = map["date"].asString().trim(),
        remarks = map["remarks"].asString(),
        imgList = map["imgList"].asStringList(),
        approval = map["approval"].asMap().toSaleApprovalInfo(),
        lastApproval = map["lastApproval"].asString("未申请").ifBlank {
            "未申请"
        },
        createTime = map["createTime"].asString().trim(),
    )
}

/**
 * A non-positive or missing recheckStep becomes 1. A blank status becomes "未申请".
 */
private fun Map<String, Any?>?.toSaleApprovalInfo(): SaleApprovalInfo {
    if (this == null) return SaleApprovalInfo()
    return SaleApprovalInfo(
        status = get("status").asString("未申请").ifBlank { "未申请" },
        flowId = get("flowId").asLong(),
        flowName = get("flowName").asString().trim(),
        recheck = get("recheck").asBoolean(),
        recheckStep = get("recheckStep").asInt().takeIf { it > 0 } ?: 1,
        persons = get("persons").asAnyList().map { it.toSaleApprovalPerson() },
        person1 = get("person1").toSaleApprovalPerson(),
        person2 = get("person2").toSaleApprovalPerson(),
        person3 = get("person3").toSaleApprovalPerson(),
        reply = get("reply").asString(),
        remarks = get("remarks").asString(),
        createTime = get("createTime").asString().trim(),
    )
}

private fun Any?.toSaleApprovalPerson(): SaleApprovalPerson {
    val map = asMap()
    return SaleApprovalPerson(
        name = map?.get("name").asString().trim(),
        userId = map?.get("userId").asString().trim(),
        portrait = map?.get("portrait").asString().trim(),
    )
}

/**
 * The approver carries only name and portrait. userId keeps its default.
 */
private fun Any?.toSaleApprovalRecord(): SaleApprovalRecord {
    val map = asMap()
    val approver = map?.get("approver").asMap()
    return SaleApprovalRecord(
        status = map?.get("status").asString(),
        remarks = map?.get("remarks").asString(),
        reply = map?.get("reply").asString(),
        handleTime = map?.get("handleTime").asString(),
        approver = SaleApprovalPerson(
            name = approver?.get("name").asString(),
            portrait = approver?.get("portrait").asString(),
        ),
    )
}

/**
 * Entries that are not maps give null so the caller can drop them. A missing level becomes a null
 * SaleFlowLevel.
 */
private fun Any?.toSaleFlowOptionOrNull(): SaleFlowOption? {
    val map = asMap() ?: return null
    return SaleFlowOption(
        id = map["id"].asLong(),
        flowId = map["flowId"].asLong(),
        flowName = map["flowName"].asString().trim(),
        person1 = map["level1"].toSaleFlowLevel(),
        person2 = map["level2"].toSaleFlowLevel(),
        person3 = map["level3"].toSaleFlowLevel(),
    )
}

private fun Any?.toSaleFlowLevel(): SaleFlowLevel? {
    val map = asMap() ?: return null
    return SaleFlowLevel(
        persons = map["persons"].asAnyList().map {
            // Only userId is kept for each flow person. Non-map entries give a blank userId.
            SaleFlowPerson(userId = it.asMap()?.get("userId").asString().trim())
        },
    )
}

private fun Any?.toTimelineFlow(): ApprTimelineFlow {
    val map = asMap()
    return ApprTimelineFlow(
        flowId = map?.get("flowId").asInt(),
        flowName = map?.get("flowName").asString(),
        step = map?.get("step").asInt(),
        steps = map?.get("steps").asAnyList().map { it.toTimelineStep() },
        status = map?.get("status").asString(),
        isSale = map?.get("isSale").asBoolean(),
        isCharges = map?.get("isCharges").asBoolean(),
        num = map?.get("num").asInt(),
        money = map?.get("money").asString(),
    )
}

private fun Any?.toTimelineStep(): ApprTimelineStep {
    val map = asMap()
    return ApprTimelineStep(
        name = map?.get("name").asString(),
        status = map?.get("status").asString(),
        person = map?.get("person").toTimelinePerson(),
        date = map?.get("date").asString(),
        remarks = map?.get("remarks").asString(),
        persons = map?.get("persons").asAnyList().map { it.toTimelinePerson() },
    )
}

private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    val map = asMap()
    return ApprTimelinePerson(
        name = map?.get("name").asString(),
        portrait = map?.get("portrait").asString(),
        userId = map?.get("userId").asString(),
    )
}
