/*
 * Gives the content type for each index of the book lazy list.
 */
package cn.valrorio.book.pages.book.common.appr_filter

internal class BookItemContentType(
    private val items: List<ApprFilterBookOption>
) : (Int) -> Any? {
    // 所有条目使用同一内容类型
    override fun invoke(index: Int): Any? {
        // The lookup still throws when the index is out of range.
        items[index]
        return null
    }
}
