/*
 * Captures the list, query, condition, selection flag and current person, together with the list's
 * scroll index and offset.
 */
package cn.valrorio.book.pages.book.shenpi.select

data class ShenpiSelectReturnSnapshot(
    val list: List<SelectListItem>,
    val param: SelectParam,
    val condition: SelectCondition,
    val allSelected: Boolean,
    val currentBookPerson: SelectPerson,
    val listIndex: Int,
    val listOffset: Int
)
