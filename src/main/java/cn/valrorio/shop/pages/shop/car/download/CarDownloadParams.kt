/*
 * Holds a flag and a list of image items as one immutable value with data-class equality.
 */
package cn.valrorio.shop.pages.shop.car.download

internal data class CarDownloadParams(
    val hasImageList: Boolean,
    val images: List<DownloadImageItem>,
)
