/*
 * Maps a list index to a key by applying key to that item.
 */
package cn.valrorio.book.pages.book.manage.appr.create

private class ItemKeyAt(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
