/*
 * Gives each list row a null content type after reading the item at that index.
 */
package cn.valrorio.book.pages.book.shenpi.select

/**
 * 列表 items(contentType) 回调。
 */
internal class ItemContentTypeFunction(
    private val items: List<SelectListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
