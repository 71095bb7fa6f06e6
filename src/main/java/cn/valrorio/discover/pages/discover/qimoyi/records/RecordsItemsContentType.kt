/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

internal class RecordsItemsContentType(
    private val contentType: (Any) -> Any,
    private val items: List<QimoyiRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
