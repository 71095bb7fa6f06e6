/*
 * Returns null as the content type for every price tag index, after a list lookup that throws for
 * an index outside items.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.services.ShareCarPricetagPreviewItem

class PricetagItemContentType(
    private val items: List<ShareCarPricetagPreviewItem>
): (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        // Items share no content type
        return null
    }

}
