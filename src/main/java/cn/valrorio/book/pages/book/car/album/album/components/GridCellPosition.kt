/*
 * Module-internal pair of Dp coordinates, x and y, both required at construction.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.ui.unit.Dp

internal data class GridCellPosition(
    val x: Dp,
    val y: Dp
)
