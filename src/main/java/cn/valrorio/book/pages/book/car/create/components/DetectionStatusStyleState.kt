/*
 * Same color and font weight pairing as DetectReportStatusStyle, in its own type.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.ui.text.font.FontWeight

internal data class DetectionStatusStyleState(
    val colorRes: Int,
    val fontWeight: FontWeight
)
