package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

/**
 * Adapts a per-item key function to an index by reading items[index] first.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
