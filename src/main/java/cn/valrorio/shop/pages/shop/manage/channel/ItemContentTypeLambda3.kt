package cn.valrorio.shop.pages.shop.manage.channel

/**
 * Adapts a per-item content-type function to an index-based one.
 */
internal class ItemContentTypeLambda3(
    private val contentType: ((Any?) -> Any?),
    private val items: List<ChannelBookItem?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
