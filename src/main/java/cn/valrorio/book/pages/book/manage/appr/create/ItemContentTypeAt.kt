/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package cn.valrorio.book.pages.book.manage.appr.create

private class ItemContentTypeAt(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
