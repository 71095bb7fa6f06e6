/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
