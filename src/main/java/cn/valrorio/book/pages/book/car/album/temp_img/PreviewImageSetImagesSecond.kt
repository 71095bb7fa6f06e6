/*
 * Packs certImgs, otherImgs and carImgs into a (tab, list) function object whose invoke hands all
 * five values to setImagesByTab.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.ImageItem

internal class PreviewImageSetImagesSecond(
    private val certImgs: MutableState<List<ImageItem>>,
    private val otherImgs: MutableState<List<ImageItem>>,
    private val carImgs: MutableState<List<ImageItem>>
) : (Int, List<ImageItem>) -> Unit {
    /**
     * No state is read or written here directly.
     */
    override fun invoke(tab: Int, list: List<ImageItem>) {
        setImagesByTab(certImgs, otherImgs, carImgs, tab, list)
    }
}
