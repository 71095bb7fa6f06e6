/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package cn.valrorio.discover.pages.discover.wholesale.common

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
