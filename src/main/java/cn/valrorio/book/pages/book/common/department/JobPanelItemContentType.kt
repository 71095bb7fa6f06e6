/*
 * Gives every job item a null content type. An out-of-range index still throws on the list read.
 */
package cn.valrorio.book.pages.book.common.department

/**
 * 岗位项的 contentType，恒为 null。
 */
internal class JobPanelItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
