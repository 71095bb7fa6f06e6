/*
 * Describes one labelled row of investment statistics: title and value texts, their colors, bold
 * weight, left indent and row height.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so callers pass only what differs; Color.Unspecified lets the text
 * take its color from the surrounding style.
 */
internal data class InvestmentStatLineRow(
    val title: String = "",
    val value: String = "",
    val titleColor: Color = Color.Unspecified,
    val valueColor: Color = Color.Unspecified,
    val bold: Boolean = false,
    val leftPadding: Dp = 0.dp,
    val rowHeight: Dp = 23.dp
)
