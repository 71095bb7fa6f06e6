/*
 * Turns a per-item key lambda into one that takes an index, looking the item up in items before
 * calling key.
 */
package cn.valrorio.book.pages.book.car.carport

/** 生成当前列表项的稳定 key。 */
private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Any?) -> Any{
    override fun invoke(p1: Any?): Any {
        // An argument of 2.0 becomes index 2, so key receives items[2].
        val resolvedKey = (p1 as Number).toInt()
        return key.invoke(items[resolvedKey])
    }
}
