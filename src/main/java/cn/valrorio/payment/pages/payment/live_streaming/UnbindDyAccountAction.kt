/*
 * Submits an unbind request for the account whose id is read from the state's current value, and
 * returns the service's result as is.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.DyAuthActionResult
import cn.valrorio.payment.services.paymentService

/**
 * 提交当前抖音账号解绑申请。
 */
internal suspend fun unbindDyAccountAction(
    info: MutableState<DyAccount>
): DyAuthActionResult {
    val id = info.value.id
    return paymentService.unbindDyAccount(id)
}
