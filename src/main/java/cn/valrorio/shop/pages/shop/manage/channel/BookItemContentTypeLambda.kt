/*
 * Maps a list index to a content type by applying contentType to items[index], which throws when
 * the index is out of range.
 */
package cn.valrorio.shop.pages.shop.manage.channel

internal class BookItemContentTypeLambda(
    private val contentType: ((Any?) -> Any?),
    private val items: List<ChannelBookItem?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
