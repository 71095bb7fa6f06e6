/*
 * Turns an index into a list key by passing the index and the video item at that position to the
 * supplied key function.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.services.ShareCarVideoPreviewItem

class VideoItemKey(
    private val key: (Int, ShareCarVideoPreviewItem) -> Any,
    private val items: List<ShareCarVideoPreviewItem>
): (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])

}
