/*
 * Turns an (index, record) key function into an index-only lookup over a fixed record list.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import cn.valrorio.shop.services.CustomerPreviewRecord

private class ItemKeyFunction(
    private val key: (index: Int, item: CustomerPreviewRecord) -> Any,
    private val items: List<CustomerPreviewRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return key(index, items[index])
    }
}
