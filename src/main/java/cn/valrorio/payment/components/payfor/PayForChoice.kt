/*
 * Holds one pickable entry: its kind, the linked user, an optional target id, and display text.
 */
package cn.valrorio.payment.components.payfor

import cn.valrorio.payment.models.PayForUser

internal data class PayForChoice(
    val type: PayForChoiceType,
    val user: PayForUser,
    val targetId: Long = 0L,
    val title: String,
    val subtitle: String,
    val portrait: String,
    val details: List<String> = emptyList(),
)
