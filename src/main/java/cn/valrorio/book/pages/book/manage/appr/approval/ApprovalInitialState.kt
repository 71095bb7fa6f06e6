/*
 * Initial state of index, bookId, an untyped book map and flow settings, defaulting to zero or
 * empty.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

internal data class ApprovalInitialState(
    val index: Int = 0,
    val bookId: Long = 0L,
    val book: Map<String, Any?> = emptyMap(),
    val flows: List<ApprovalFlowSetting> = emptyList(),
)
