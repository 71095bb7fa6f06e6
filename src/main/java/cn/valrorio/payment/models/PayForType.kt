package cn.valrorio.payment.models

/**
 * What the pay-for picker pays for; value is the "type" the accounts request sends.
 */
enum class PayForType(val value: String) {
    VIP("VIP"),
    CONTRACT("CONTRACT"),
    SMS("SMS")
}
