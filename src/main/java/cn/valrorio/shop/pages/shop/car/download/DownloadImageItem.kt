/*
 * Holds one image URL with two integer indexes defaulting to zero and a selection flag defaulting
 * to false.
 */
package cn.valrorio.shop.pages.shop.car.download

internal data class DownloadImageItem(
    val url: String,
    val sortIndex: Int = 0,
    val orderIndex: Int = 0,
    val selected: Boolean = false,
)
