/*
 * Maps a lazy-list index to a content type that is always null.
 */
package cn.valrorio.book.pages.book.common.muti_selector

internal class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int) = items[it].let { null }

}
