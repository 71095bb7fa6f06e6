/*
 * Captures the create page's flow data and list scroll position for saving in
 * CreatePageStateCache.
 */
package cn.valrorio.book.pages.book.manage.appr.create

internal data class CreatePageSnapshot(
    val isAdd: Boolean,
    val type: Int,
    val bookId: Long,
    val setting: CreateFlowSetting,
    val contacts: List<CreateFlowPerson>,
    val isUpdated: Boolean,
    val scrollIndex: Int,
    val scrollOffset: Int
)
