/*
 * Adapts `onSmoothPageLoaded` to the `(Int, SmoothPagedListPage<Bill>) -> Unit` shape, so it can
 * be registered as the smooth paged list's page-loaded callback. Its six captured holders are
 * passed along with the two per-call arguments.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockStatisticsData

/** 平滑分页页面加载完成回调桥接。 */
internal class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>,
    private val condition: MutableState<ExitsStockCondition>,
    private val statistics: MutableState<StockStatisticsData>
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    /**
     * `loadedPage` and `pageResult` come from the caller on each call and go to the handler
     * untouched.
     */
    override fun invoke(loadedPage: Int, pageResult: SmoothPagedListPage<Bill>) {
        // The page number arrives here separately from `pageNum`. The handler receives both, the
        // loaded page and the holder.
        onSmoothPageLoaded(
            smoothList = smoothList,
            billList = billList,
            pageNum = pageNum,
            lastPage = lastPage,
            condition = condition,
            statistics = statistics,
            loadedPage = loadedPage,
            pageResult = pageResult
        )
    }
}
