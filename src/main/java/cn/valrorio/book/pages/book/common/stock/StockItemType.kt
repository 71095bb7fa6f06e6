package cn.valrorio.book.pages.book.common.stock

internal class StockItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
