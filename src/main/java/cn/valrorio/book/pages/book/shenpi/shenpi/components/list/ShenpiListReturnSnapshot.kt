/*
 * Bundles the list rows, data, condition, filter source, query param, list index and offset into
 * one value; pendingShakeKey defaults to empty.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiListReturnSnapshot(
    val list: List<ShenpiListItem>,
    val data: ShenpiListData,
    val condition: ShenpiListCondition,
    val filterSource: ShenpiFilterSource,
    val param: ShenpiListParam,
    val listIndex: Int,
    val listOffset: Int,
    val pendingShakeKey: String = ""
)
