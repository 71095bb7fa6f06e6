/*
 * Gives every list item a null content type.
 */
package cn.valrorio.finance.pages.bookset.add.add

private class AddScreenItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // 内容类型恒为 null
    override fun invoke(index: Int): Any? {
        // This read still throws when index is out of range, even though the element is discarded.
        items[index]
        return null
    }
}
