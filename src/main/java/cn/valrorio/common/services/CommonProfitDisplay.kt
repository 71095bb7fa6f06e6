package cn.valrorio.common.services

import cn.valrorio.common.models.MoneyInfo

/**
 * 收益显示信息
 */
data class CommonProfitDisplay(
    val show: Boolean,
    val color: String,
    val symbol: String,
    val text: String,
    val money: MoneyInfo
)
