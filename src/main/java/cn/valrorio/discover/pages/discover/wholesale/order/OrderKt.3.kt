package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.runtime.Composable
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whMap
import cn.valrorio.discover.pages.discover.wholesale.common.whText

private fun createInitialContract(car: Map<String, Any?>, userId: Long): OrderMap {
    return mapOf(
        "userId" to userId,
        "contractId" to 1001,
        "targetId" to car.whMap("owner").whLong("userId"),
        "applyId" to userId,
        "bindCarId" to car.whLong("id"),
        "carInfo" to car,
        "jiafang" to emptyMap<String, Any?>(),
        "yifang" to emptyMap<String, Any?>(),
        "temp" to false,
        "resign" to false,
    )
}

// Merges the order, car and identity data into the contract and clears the
// signature of the party that has to sign again.
private fun OrderMap.toContractPayload(
    order: OrderMap,
    car: OrderMap,
    identity: OrderMap,
    userId: Long,
    price: String,
    lastDate: String,
    remarks: String,
    handler: Boolean,
): OrderMap {
    val contract = toMutableMap()
    contract["userId"] = userId
    // Falls back to "orderId" when the order has no "id".
    contract["orderId"] = order.whLong("id", order.whLong("orderId"))
    contract["targetId"] = whLong("targetId", car.whMap("owner").whLong("userId"))
    contract["applyId"] = whLong("applyId", userId)
    contract["bindCarId"] = whLong("bindCarId", car.whLong("id"))
    // Works on a copy, so the car map passed in keeps its original fields.
    val carInfo = car.toMutableMap()
    carInfo["price"] = price
    carInfo["lastDate"] = lastDate
    carInfo["wholesaleRemarks"] = remarks
    contract["carInfo"] = carInfo
    // Identity fields are laid over the stored party data, so any key present in both takes the
    // identity value.
    val jiafang = whMap("jiafang").toMutableMap().apply { putAll(identity.whMap("jiafang")) }
    val yifang = whMap("yifang").toMutableMap().apply { putAll(identity.whMap("yifang")) }
    // A handler re-signs as yifang, so only yifang's signature and date are cleared; otherwise
    // jiafang's are cleared, and only when an order already exists, so a fresh contract keeps
    // both.
    if (handler) {
        yifang["signature"] = ""
        yifang["date"] = ""
    } else if (order.isNotEmpty()) {
        jiafang["signature"] = ""
        jiafang["date"] = ""
    }
    contract["jiafang"] = jiafang
    contract["yifang"] = yifang
    return contract
}

private fun OrderMap.toBooksParams(car: OrderMap): OrderMap {
    // The later of the two signing dates is used; blank dates are dropped, and if both are blank
    // the date is an empty string. The comparison is by text, not by parsed date.
    val date = listOf(whMap("jiafang").whText("date"), whMap("yifang").whText("date"))
        .filter { it.isNotBlank() }
        .maxOrNull()
        .orEmpty()
    return mapOf(
        "bill" to car,
        "owner" to whMap("jiafang").toMutableMap().apply {
            this["userId"] = whLong("targetId")
            this["date"] = date
            this["remarks"] = whMap("carInfo").whText("wholesaleRemarks")
            this["price"] = whMap("carInfo").whText("price")
        },
    )
}

private fun resolveRightAction(
    completed: Boolean,
    contractEffective: Boolean,
    handler: Boolean,
    order: OrderMap,
    applyStatus: String,
): String = when {
    completed && order.whText("result") == "失败" && order.whText("result2") == "失败" -> "删除订单"
    // The side that gave up is chosen by role: a handler's own result is "result", otherwise
    // "result2"; a failure on both sides is caught first and means deletion.
    completed && (handler && order.whText("result") == "失败" || !handler && order.whText("result2") == "失败") -> "撤销终止交易"
    !handler && (completed || contractEffective) && applyStatus !in setOf("已拒绝", "已取消") -> "发送此车至账本"
    else -> ""
}

private fun hasBottomActions(type: String, applyStatus: String): Boolean =
    type != "完成" && applyStatus !in setOf("已拒绝", "已取消")

@Composable
fun OrderPage(
    params: OrderMap = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, OrderMap) -> Unit = { _, _ -> },
) {
    DiscoverWholesaleOrderPage(params, onBack, onNavigate)
}
