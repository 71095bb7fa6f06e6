/*
 * Supplies the lazy list's contentType per index; it reads items[index] and always returns null.
 */
package cn.valrorio.book.pages.book.common.search_filter

/** [contentType] lambda，捕获 [items]，内容类型恒为 null。 */
internal class SearchFilterItemContentType(
    private val items: List<SearchFilterItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
