/*
 * Turns an index into a list key by passing the index and the price tag item at that position to
 * the supplied key function.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.services.ShareCarPricetagPreviewItem

class PricetagItemKey(
    private val key: (Int, ShareCarPricetagPreviewItem) -> Any,
    private val items: List<ShareCarPricetagPreviewItem>
): (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])

}
