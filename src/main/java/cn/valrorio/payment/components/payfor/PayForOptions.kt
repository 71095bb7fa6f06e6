/*
 * Bundles a request's target, product and type with a callback that takes the chosen selection.
 */
package cn.valrorio.payment.components.payfor

import cn.valrorio.payment.models.PayForType

data class PayForOptions(
    val target: Long = 0L,
    val targetId: Long = 0,
    val productId: String = "",
    val type: PayForType,
    // Callback
    val onConfirm: (PayForSelection) -> Unit,
)
