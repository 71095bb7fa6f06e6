/*
 * Pairs an ImageItem with an integer sourceIndex, defaulting to an empty item and zero.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import cn.valrorio.common.models.ImageItem

data class AlbumImageNode(
    val item: ImageItem = ImageItem(),
    val sourceIndex: Int = 0,
)
