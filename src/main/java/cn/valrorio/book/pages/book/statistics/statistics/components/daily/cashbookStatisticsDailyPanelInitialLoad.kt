package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.book.services.bookStatisticsDailyService
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService

/**
 * 处理日统计面板的首次激活加载，只在面板恢复并尚未请求过首屏数据时触发首屏读取。
 *
 * @param active 当前日统计面板是否恢复为可见面板
 * @param cacheBookId 页面缓存中的当前账本 ID，无效时回退到账本服务的当前账本
 * @param initialLoaded 当前日统计面板是否已完成首屏加载
 * @param param 日统计查询参数实时引用
 * @param smoothList 稳态分页控制器
 * @param loading 首屏加载动画实时引用
 * @param loadingMore 加载更多动画实时引用
 * @param refreshing 下拉刷新动画状态实时引用
 * @param pageNum 当前日统计页码
 * @param condition 首屏加载条件载体
 * @param summaryData 日统计摘要展示状态引用
 * @param billList 日统计日账单列表状态引用
 * @param lastPage 是否已加载至最后一页的状态引用
 */
internal suspend fun cashbookStatisticsDailyPanelInitialLoad(
    active: Boolean,
    cacheBookId: Long,
    initialLoaded: MutableState<Boolean>,
/* 日统计查询参数实时引用 */
    param: MutableState<DailyStatisticsParams>,
/* 稳态分页控制器 */
    smoothList: SmoothPagedListDataSource<DailyItemData>,
/* 首屏加载动画实时引用 */
    loading: MutableState<Boolean>,
/* 加载更多动画实时引用 */
    loadingMore: MutableState<Boolean>,
/* 下拉刷新动画状态实时引用 */
    refreshing: MutableState<Boolean>,
/* 当前日统计页码 */
    pageNum: MutableIntState,
/* 首屏加载条件载体 */
    condition: MutableState<DailyStatisticsCondition>,
/* 日统计摘要展示状态引用 */
    summaryData: MutableState<DailySummaryData>,
/* 日统计日账单列表状态引用 */
    billList: MutableState<List<DailyItemData>>,
/* 是否已加载至最后一页的状态引用 */
    lastPage: MutableState<Boolean>
) {
    // Returns at once when the panel is not active or has already loaded its first screen, so
    // repeated activations never trigger a second first-page read.
    if (!active || initialLoaded.value) {
        return
    }

/* 1.1 优先使用页面缓存中的当前账本ID，无效时回退到账本服务的当前账本 */
    val initialBookId = cacheBookId.takeIf { it > 0L } ?: bookService.getBookId()
    // The daily service's current book must be set before the parameters are synced and the first
    // page is requested, because both run after this point and read from that book.
    bookStatisticsDailyService.setCurrentBookId(initialBookId)
    syncParam(param)
/* 1.2 首屏统一通过 loadFirstPage 进入稳态分页首屏读取并回填展示状态 */
    loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.NORMAL)
/* 1.3 标记本轮日统计面板已经完成首次激活，避免重复首屏加载 */
    initialLoaded.value = true
}
