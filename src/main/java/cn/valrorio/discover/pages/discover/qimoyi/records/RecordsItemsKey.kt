/*
 * Index-based key adapter; an index outside the list throws from the list lookup.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

internal class RecordsItemsKey(
    private val key: (Any) -> Any,
    private val items: List<QimoyiRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
