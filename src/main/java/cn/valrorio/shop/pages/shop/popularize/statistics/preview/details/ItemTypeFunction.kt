package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import cn.valrorio.shop.services.CustomerPreviewRecord

private class ItemTypeFunction(
    private val items: List<CustomerPreviewRecord>,
) : (Int) -> Any? {
    /**
     * Always yields null content type, but still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
