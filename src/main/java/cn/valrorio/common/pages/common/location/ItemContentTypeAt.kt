/*
 * Maps a list index to the content type of items[index]; indexes outside items throw.
 */
package cn.valrorio.common.pages.common.location

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
