/*
 * Groups the rows, summary data, paging condition and filter source returned by one list load.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

/**
 * Because it is private, it is visible only inside this file.
 */
private data class ShenpiListLoadResult(
    val list: List<ShenpiListItem>,
    val data: ShenpiListData,
    val condition: ShenpiListCondition,
    val filterSource: ShenpiFilterSource,
)
