/*
 * Immutable value that copies the search page's records, text and paging fields, leaving out the
 * loading flags and navigation keys, and adds a list index and offset.
 */
package cn.valrorio.msg.pages.msg.search

internal data class MsgSearchReturnSnapshot(
    val records: List<SearchMessageRecord>,
    val searchText: String,
    val submittedText: String,
    val isLastPage: Boolean,
    val pageIndex: Int,
    val loadBaseIndex: Int,
    val listIndex: Int,
    val listOffset: Int,
)
