/*
 * Holds which cashier payment channels are enabled, read from a raw map; normalized keeps at least
 * one channel on.
 */
package cn.valrorio.payment.models

data class CashierConfigInfo(
    val firstPay: Boolean = false,
    val aliPay: Boolean = true,
    val wxPay: Boolean = true
) {
    constructor(data: Map<String, Any?>) : this(
        firstPay = data["firstPay"].asBool(),
        aliPay = data["aliPay"].asBool(true),
        wxPay = data["wxPay"].asBool(true)
    )

    fun normalized(): CashierConfigInfo {
        // Both off becomes both on; if either is on, the same instance is returned.
        return if (aliPay || wxPay) this else copy(aliPay = true, wxPay = true)
    }
}
