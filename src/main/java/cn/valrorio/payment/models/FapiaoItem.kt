package cn.valrorio.payment.models

/**
 * One row of the invoice list: an order that may be invoiced, or an invoice being issued or
 * issued (its PDF link in fapiao, the orders it covers in orders). selected is the page's own
 * check mark.
 */
data class FapiaoItem(
    val id: Long = 0L,
    val orderNumber: String = "",
    val product: String = "",
    val totalFee: String = "",
    val tradeTime: String = "",
    val tradeStatus: String = "",
    val name: String = "",
    val amount: String = "",
    val date: String = "",
    val fapiao: String = "",
    val orders: List<FapiaoOrder> = emptyList(),
    val selected: Boolean = false,
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        orderNumber = data["orderNumber"].asText(),
        product = data["product"].asText(data["body"].asText()),
        totalFee = data["totalFee"].asText(),
        tradeTime = data["tradeTime"].asText(),
        tradeStatus = data["tradeStatus"].asText(),
        name = data["name"].asText(),
        amount = data["amount"].asText(),
        date = data["date"].asText(),
        fapiao = data["fapiao"].asText(),
        orders = data["orders"].asMapList().map { FapiaoOrder(it) },
        selected = data["selected"].asBool(),
        rawData = data
    )

    /**
     * Unknown keys from rawData pass through; every typed field overwrites its raw entry.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "orderNumber" to orderNumber,
        "product" to product,
        "totalFee" to totalFee,
        "tradeTime" to tradeTime,
        "tradeStatus" to tradeStatus,
        "name" to name,
        "amount" to amount,
        "date" to date,
        "fapiao" to fapiao,
        "orders" to orders.map { mapOf("orderNumber" to it.orderNumber, "totalFee" to it.totalFee) },
        "selected" to selected
    )
}
