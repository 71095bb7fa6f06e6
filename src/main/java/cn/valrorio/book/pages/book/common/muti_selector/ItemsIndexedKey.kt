/*
 * Turns a two-argument key function into a per-index key by passing each index together with
 * items[index].
 */
package cn.valrorio.book.pages.book.common.muti_selector

internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int) = key(i, items.get(i))

}
