/*
 * Pairs a sale status string with the TipsInfo it belongs to.
 */
package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.models.TipsInfo

data class TipsCarsPanelTipsDataChangePayload(
    val saleStatus: String,
    val data: TipsInfo
)
