/*
 * Single-bill result; defaults describe a failure with empty message, no bill and no raw map.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyItemData

data class DailyBillDetailResult(
    val success: Boolean = false,
    val msg: String = "",
    val bill: DailyItemData? = null,
    val raw: Map<String, Any>? = null
)
