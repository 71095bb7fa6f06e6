package cn.valrorio.payment.models

/**
 * One paid order an invoice covers.
 */
data class FapiaoOrder(
    val orderNumber: String = "",
    val totalFee: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        orderNumber = data["orderNumber"].asText(),
        totalFee = data["totalFee"].asText()
    )
}
