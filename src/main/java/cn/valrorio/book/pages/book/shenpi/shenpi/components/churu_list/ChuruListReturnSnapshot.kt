/*
 * Bundles the loaded list items, data, condition and param with the scroll index and offset, plus
 * a pending shake key.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruListReturnSnapshot(
    val list: List<ChuruListItem>,
    val data: ChuruListData,
    val condition: ChuruListCondition,
    val param: ChuruListParam,
    val listIndex: Int,
    val listOffset: Int,
    val pendingShakeKey: String = "",
)
