/*
 * Deletes the account whose id is read from the state's current value, and returns the service's
 * result directly.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.DyAuthActionResult
import cn.valrorio.payment.services.paymentService

/**
 * 删除当前抖音账号。
 */
internal suspend fun deleteDyAccountAction(
    info: MutableState<DyAccount>
): DyAuthActionResult {
    val id = info.value.id
    return paymentService.deleteDyAccount(id)
}
