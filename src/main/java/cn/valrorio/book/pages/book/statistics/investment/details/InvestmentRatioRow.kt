package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.ui.graphics.Color

/** 金额类型占比，以“类型名”为维度 */
internal data class InvestmentRatioRow(
    /** 类型名称 */
    val name: String = "",
    /** 该类型下金额合计 */
    val value: Double = 0.0,
    /** 合计金额展示文案 */
    val valueText: String = "0",
    /** 占总额的比例 */
    val ratio: Double = 0.0,
    /** 占比文案 */
    val ratioText: String = "0%",
    val color: Color = Color(0xFF1890FF),
)
