/*
 * Turns a key function that works on items into a lookup by index over items, and the key must be
 * non-null.
 */
package cn.valrorio.book.pages.book.car.share.share

class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
