/*
 * Pairs a width and a height, both in density-independent Dp units.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import androidx.compose.ui.unit.Dp

private data class PosterPreviewLayout(val width: Dp, val height: Dp)
