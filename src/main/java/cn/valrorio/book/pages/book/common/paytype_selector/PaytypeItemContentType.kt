/*
 * Supplies the lazy list content type for each payment type row, and every row gets the same null
 * type.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

/**
 * 列表项 contentType：访问条目后始终返回 null。
 */
internal class PaytypeItemContentType(
    private val items: List<PaytypeItem>
) : (Int) -> Any? {
    @Suppress("UNUSED_EXPRESSION")
    override fun invoke(index: Int): Any? {
        // Indexing here throws for an index outside the list before null is returned.
        items[index]
        return null
    }
}
