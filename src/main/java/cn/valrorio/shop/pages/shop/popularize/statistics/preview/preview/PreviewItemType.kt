/*
 * Gives every list index the same null content type.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

/** 列表项的内容类型。 */
internal class PreviewItemType(
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
