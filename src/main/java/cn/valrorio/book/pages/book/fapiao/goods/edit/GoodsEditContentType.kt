package cn.valrorio.book.pages.book.fapiao.goods.edit

internal class GoodsEditContentType(
    private val items: List<EditGoodsItemState>,
) : (Int) -> Any? {
    // All rows share the same content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, although null is returned.
        items[index]
        return null
    }
}
