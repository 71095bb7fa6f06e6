/*
 * Immutable state for one panel: book id, search text, loaded bills, selected tags, query
 * parameters, paging and loading flags, and return-shake tick counters; every field has a default,
 * so TipsCarsPanelState() is a valid empty starting value.
 */
package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.models.Bill

/**
 * isLoading, refreshing, loadingMore and returnShakeRunning are reset to false by the store on
 * every get and put, so a restored state never resumes mid-load.
 */
data class TipsCarsPanelState(
    val currentBookId: Long = 0,
    val searchText: String = "",
    val billList: List<Bill> = emptyList(),
    val selectedList: List<TipsSelectedTagItem> = emptyList(),
    val param: TipsQueryParams = createDefaultTipsQueryParams(""),
    val condition: TipsCondition = TipsCondition(),
    val isLoading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val noMore: Boolean = false,
    val bigPic: Boolean = true,
    val memberRole: String = "成员",
    val pageNum: Int = 1,
    val loadingText: List<String> = listOf("正在拼命拉取...", "-- 没有更多了 --"),
    val pendingFilterReload: Boolean = false,
    val pendingShakeKey: String = "",
    val itemReturnShakeTick: Long = 0L,
    val consumedReturnShakeTick: Long = 0L,
    val returnShakeRunning: Boolean = false,
    val loaded: Boolean = false
)
