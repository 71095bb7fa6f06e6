package cn.valrorio.book.pages.book.daily.bills

import cn.valrorio.common.models.DailyItemData

class ItemsIndexedContentType(
    private val items: List<DailyItemData>,
) : ((index: Int) -> Any?) {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(p1: Int): Any? {
        // The read is kept for its bounds check only; its value is discarded.
        items[p1]
        return null
    }
}
