/*
 * Asks the payment service whether an authorized account may be added, returning its result
 * unchanged.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.DyAuthActionResult
import cn.valrorio.payment.services.paymentService

/**
 * 预检查添加授权账号权限
 */
internal suspend fun checkDyAddAuth(): DyAuthActionResult {
    // Unlike delete and unbind, this stays on the caller's dispatcher and shows no loading
    // indicator.
    return paymentService.checkDyAddAuth()
}
