/*
 * Submits the invoice form held in Compose state to the payment service and returns the service
 * result unchanged.
 */
package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.runtime.MutableState

import cn.valrorio.payment.models.InfoInvoiceInfo
import cn.valrorio.payment.models.InvoiceApplyInfoResult
import cn.valrorio.payment.services.paymentService

/**
 * 功能说明：
 * - 取当前表单 `InfoInvoiceInfo`，调用 `paymentService.applyInvoiceInfo(...)` 提交发票信息，返回 `InvoiceApplyInfoResult`。
 */
internal suspend fun submitInvoiceInfo(
    info: MutableState<InfoInvoiceInfo>,
): InvoiceApplyInfoResult {
    // The state is read once here, so later edits do not reach this request.
    return paymentService.applyInvoiceInfo(
        info.value
    )
}
