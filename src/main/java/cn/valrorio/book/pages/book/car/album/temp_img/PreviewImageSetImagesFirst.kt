/*
 * Exposes the three held image-list states as a (tab, list) callback that forwards every call to
 * setImagesByTab.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.ImageItem

internal class PreviewImageSetImagesFirst(
    private val certImgs: MutableState<List<ImageItem>>,
    private val otherImgs: MutableState<List<ImageItem>>,
    private val carImgs: MutableState<List<ImageItem>>
) : (Int, List<ImageItem>) -> Unit {
    override fun invoke(tab: Int, list: List<ImageItem>) {
        // Tab selection is left entirely to setImagesByTab.
        setImagesByTab(certImgs, otherImgs, carImgs, tab, list)
    }
}
