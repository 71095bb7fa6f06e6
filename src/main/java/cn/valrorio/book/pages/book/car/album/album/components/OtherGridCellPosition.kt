/*
 * Stores an x and y offset in Dp for a cell, with no default values.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.ui.unit.Dp

internal data class OtherGridCellPosition(
    val x: Dp,
    val y: Dp
)
