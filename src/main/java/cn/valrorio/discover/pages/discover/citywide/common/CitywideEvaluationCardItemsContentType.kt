/*
 * Turns a per-image content-type function into an index-based one by looking up each index's URL
 * in items.
 */
package cn.valrorio.discover.pages.discover.citywide.common

class CitywideEvaluationCardItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
