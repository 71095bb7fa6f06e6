/*
 * Holds one x and y position in Dp, with no defaults, visible only within the module.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.ui.unit.Dp

internal data class CertGridCellPosition(
    val x: Dp,
    val y: Dp
)
