package cn.valrorio.book.pages.book.fapiao.goods.codes

class GoodsCodesContentContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * All rows share one null content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type is set; the lookup only keeps the index bounds check.
        items[index]
        return null
    }
}
