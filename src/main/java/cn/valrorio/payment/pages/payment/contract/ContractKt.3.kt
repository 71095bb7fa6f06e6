package cn.valrorio.payment.pages.payment.contract

// Builds a payment callback id from the current time and a random suffix.
private fun buildPaymentCallbackId(): String =
    "contract-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
