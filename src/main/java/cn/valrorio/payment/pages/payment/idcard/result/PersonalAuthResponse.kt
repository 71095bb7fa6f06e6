/*
 * Passes the type to the payment service and returns its response map unchanged.
 */
package cn.valrorio.payment.pages.payment.idcard.result

import cn.valrorio.payment.services.paymentService

suspend fun personalAuthResponse(type: String): Map<String, Any?> {
    return paymentService.getPersonalAuth2Url(type)
}
