package cn.valrorio.payment.models

/**
 * A failed lookup carries no list; items then reads as empty.
 */
class PayForVipItemsResult(
    val success: Boolean = false,
    items: List<PaymentServiceVipItem>? = null,
    val message: String = ""
) {
    val items: List<PaymentServiceVipItem> = items.orEmpty()
}
