/*
 * Pairs an integer color resource with a font weight to style text.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.ui.text.font.FontWeight

internal data class DetectReportStatusStyle(
    val colorRes: Int,
    val fontWeight: FontWeight
)
