/*
 * Turns a per-item content-type function into the index-based form a lazy list takes, by reading
 * items[index].
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal class SettingSendItemContentType(
    private val contentType: (SettingSendBookItem) -> Any?,
    private val items: List<SettingSendBookItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
