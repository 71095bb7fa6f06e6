/*
 * Holds every input for a cashier payment request and flattens it into a map whose keys are the
 * property names. Each property has a default, so a caller sets only what an order needs before
 * calling toRequestMap.
 */
package cn.valrorio.payment.models

/**
 * Numbers default to zero, text to empty and flags to false, except payType, which starts as
 * "APP", and count, which starts at 1.
 */
data class CashierPaymentParams(
    val userId: Long = 0,
    val orderId: Long = 0,
    val orderNumber: String = "",
    val body: String = "",
    val subject: String = "",
    val payId: String = "",
    val payType: String = "APP",
    val buyType: String = "",
    val showCoin: Boolean = false,
    val showCoupon: Boolean = false,
    val useCoupon: Double = 0.0,
    val useCoin: Double = 0.0,
    val coinPrice: Double = 0.0,
    val maxPrice: Double = 0.0,
    val showVip: Boolean = false,
    val useVip: Double = 0.0,
    val showSpec: String = "",
    val useSpec: Double = 0.0,
    val count: Int = 1,
    val color: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactAddress: String = ""
) {
    fun toRequestMap(): Map<String, Any> {
        // linkedMapOf keeps insertion order, so entries come out in the order listed here. A new
        // property stays out of the map unless it is added to this list too.
        return linkedMapOf(
            "userId" to userId,
            "orderId" to orderId,
            "orderNumber" to orderNumber,
            "body" to body,
            "subject" to subject,
            "payId" to payId,
            "payType" to payType,
            "buyType" to buyType,
            "showCoin" to showCoin,
            "showCoupon" to showCoupon,
            "useCoupon" to useCoupon,
            "useCoin" to useCoin,
            "coinPrice" to coinPrice,
            "maxPrice" to maxPrice,
            "showVip" to showVip,
            "useVip" to useVip,
            "showSpec" to showSpec,
            "useSpec" to useSpec,
            "count" to count,
            "color" to color,
            "contactName" to contactName,
            "contactPhone" to contactPhone,
            "contactAddress" to contactAddress
        )
    }
}
