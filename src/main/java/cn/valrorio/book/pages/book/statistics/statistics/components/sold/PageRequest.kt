/*
 * Adapts requestSmoothPage to the suspend (Int) -> page function type, so an instance can be
 * passed where a paged data source expects a page loader.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

/**
 * PageRequest — SmoothPagedListDataSource 请求分页数据时的回调。
 * 将页码交给 requestSmoothPage，按 param 的当前值查询。
 */
class PageRequest(private val param: MutableState<SoldStatQueryParams>) : suspend (Int) -> SmoothPagedListPage<Bill> {
    /**
     * The MutableState itself is passed on rather than a value captured at construction, so later
     * params changes reach later page requests.
     */
    override suspend operator fun invoke(pageNum: Int): SmoothPagedListPage<Bill> {
        return requestSmoothPage(param, pageNum)
    }
}
