/*
 * Supplies the dispose step of the statistics page's disposable effect. It keeps the page's scroll
 * position, book, filter, tag, search and derived-data states. When Compose disposes the effect,
 * it first checks whether a child page is about to cover this one. Only in that case does
 * saveReturnState receive returnStateKey and those states. clearCallbackRecords is called with the
 * record map in every case.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsBillsGroup
import cn.valrorio.book.services.DailyStatisticsBillsTopData
import cn.valrorio.common.models.DailyFilterParams

/**
 * 统计页出栈清理
 */
// @param 当前页面是否即将被子页面覆盖
// @param 页面返回缓存键
// @param 列表滚动状态
// @param 当前账本
// @param 过滤参数状态
// @param 已选择标签列表状态
// @param 搜索框内容状态
// @param 顶部派生汇总状态
// @param 分组支出派生结果状态
// @param 分组销售派生结果状态
// @param 回调结果对象记录表
class StatisticsDisposeResult(
    private val childNavigationPending: MutableState<Boolean>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val currentBookId: MutableState<Int>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val selectedList: MutableState<List<StatisticsDailySelectedTag>>,
    private val searchText: MutableState<String>,
    private val topData: MutableState<DailyStatisticsBillsTopData>,
    private val costData: MutableState<DailyStatisticsBillsGroup>,
    private val saleData: MutableState<DailyStatisticsBillsGroup>,
    private val callbackRecords: MutableMap<String, Any>
) : DisposableEffectResult {
    /**
     * 统计页卸载时：
     * - 当前页即将被子页面覆盖（前进跳转）时，保存返回缓存；
     * - 随后总是清理回调记录。
     */
    override fun dispose() {
        // A plain exit with no pending child navigation skips saving, so no return cache is
        // written for it.
        if (isChildNavigationPending(childNavigationPending)) {
            saveReturnState(
                returnStateKey,
                listState,
                currentBookId,
                queryParams,
                selectedList,
                searchText,
                topData,
                costData,
                saleData
            )
        }

        // Runs on both branches, after any save has completed.
        clearCallbackRecords(callbackRecords)
    }
}
