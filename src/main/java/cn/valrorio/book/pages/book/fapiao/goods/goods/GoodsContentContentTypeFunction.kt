package cn.valrorio.book.pages.book.fapiao.goods.goods

class GoodsContentContentTypeFunction(
    private val items: List<GoodsItemState>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // All items share the same (null) content type
        items[p1]
        // Every row reports the same content type, so any row can reuse any other's composition.
        return null
    }
}
