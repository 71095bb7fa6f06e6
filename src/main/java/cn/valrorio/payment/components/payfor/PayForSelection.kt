/*
 * Holds the chosen user id; the target id defaults to zero when omitted.
 */
package cn.valrorio.payment.components.payfor

data class PayForSelection(
    val userId: Long,
    val targetId: Long = 0,
)
