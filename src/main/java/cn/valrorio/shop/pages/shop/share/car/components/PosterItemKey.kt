/*
 * Turns an index into a list key by passing the index and the poster item at that position to the
 * supplied key function.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.services.ShareCarPosterPreviewItem

class PosterItemKey(
    private val key: (Int, ShareCarPosterPreviewItem) -> Any,
    private val items: List<ShareCarPosterPreviewItem>
): (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])

}
