package cn.valrorio.payment.pages.payment.records

import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asText

/**
 * One order of the records list, as its module's order list answers it: number, what was bought (body), amount,
 * status and creation time. date is the day of createTime, under which the list groups its rows.
 */
internal data class PaymentRecordItem(
    val id: Long = 0L,
    val orderNumber: String = "",
    val body: String = "",
    val totalAmount: String = "",
    val status: String = "",
    val createTime: String = "",
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(data["orderId"].asLong()),
        orderNumber = data["orderNumber"].asText(),
        body = data["body"].asText(),
        totalAmount = data["totalAmount"].asText(),
        status = data["status"].asText(),
        createTime = data["createTime"].asText(),
    )

    val date: String get() = createTime.take(10)

    /**
     * The order as the order details page reads it (FapiaoItem's keys).
     */
    fun toOrderRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "orderNumber" to orderNumber,
        "product" to body,
        "totalFee" to totalAmount,
        "tradeTime" to createTime,
        "tradeStatus" to status,
    )
}
