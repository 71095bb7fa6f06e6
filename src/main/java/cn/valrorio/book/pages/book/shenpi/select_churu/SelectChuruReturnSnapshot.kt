/*
 * Groups a list of items, its parameter and condition, a select-all flag, and an index with offset
 * into one immutable value.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

/**
 * Because this is a data class, equality and copy() cover all six fields together.
 */
data class SelectChuruReturnSnapshot(
    val list: List<SelectChuruListItem>,
    val param: SelectChuruParam,
    val condition: SelectChuruCondition,
    val allSelected: Boolean,
    val listIndex: Int,
    val listOffset: Int
)
