package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.ui.geometry.Offset

/** 带“引导线 + 标签”的饼图标签布局 */
internal data class PieLabelLayout(
    val row: InvestmentRatioRow,
    val anchor: Offset,
    val elbowX: Float,
    val lineY: Float,
    val rightSide: Boolean,
)
