package cn.valrorio.discover.pages.discover.citywide.common

/**
 * Resolves a list index to its evaluation map, then applies the given key function to that map.
 */
class CitywideScoreListScreenItemsKey(
    private val key: (Map<String, Any?>) -> Any,
    private val items: List<Map<String, Any?>>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
