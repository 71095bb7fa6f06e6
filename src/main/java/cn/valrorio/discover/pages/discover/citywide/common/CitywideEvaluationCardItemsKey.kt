/*
 * Turns a per-image key function into an index-based one by resolving each index through items.
 */
package cn.valrorio.discover.pages.discover.citywide.common

class CitywideEvaluationCardItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
