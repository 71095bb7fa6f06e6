/*
 * Pairs a MoneyInfo with the color, text and symbol used to show it.
 */
package cn.valrorio.common.services

import cn.valrorio.common.models.MoneyInfo

data class MoneyDisplay(
    val color: String,
    val text: String,
    val symbol: String,
    val money: MoneyInfo,
)
