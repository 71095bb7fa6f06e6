/*
 * Adapts a two-argument key function into the index-only key lambda a lazy list expects, by
 * looking up the item at that index.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

/**
 * 提供列表项的唯一标识。
 *
 * @param key 列表项标识生成方法。
 */
internal class PreviewItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside items throws before key is called.
        return key(index, items[index])
    }
}
