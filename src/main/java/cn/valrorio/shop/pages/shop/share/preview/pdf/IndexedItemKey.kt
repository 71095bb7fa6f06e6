/*
 * Turns an index into a list key by calling key with the index and that item.
 */
package cn.valrorio.shop.pages.shop.share.preview.pdf

internal class IndexedItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>): (Int) -> Any {
    public override operator fun invoke(i: Int): Any = key(i, items[i])
}
