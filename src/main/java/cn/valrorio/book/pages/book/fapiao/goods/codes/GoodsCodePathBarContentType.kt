package cn.valrorio.book.pages.book.fapiao.goods.codes

class GoodsCodePathBarContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Every item shares the same null content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type is set; the lookup only keeps the index bounds check.
        items[index]
        return null
    }
}
