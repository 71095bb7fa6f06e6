/*
 * Bundles the list's shared states so the paged data source can report a loaded page with only its
 * number and content. Invoking the handler forwards every state, plus pageNo and page, to
 * onSmoothPageLoaded, which does the update.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage

internal class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<ShenpiListItem>,
    private val list: MutableState<List<ShenpiListItem>>,
    private val data: MutableState<ShenpiListData>,
    private val condition: MutableState<ShenpiListCondition>,
    private val filterSource: MutableState<ShenpiFilterSource>,
    private val currentOnCount: State<(Int) -> Unit>,
    private val param: MutableState<ShenpiListParam>
) {
    operator fun invoke(pageNo: Int, page: SmoothPagedListPage<ShenpiListItem>) {
        // Named arguments bind each state to its matching parameter, so the constructor's field
        // order does not matter.
        onSmoothPageLoaded(
            smoothList = smoothList,
            list = list,
            data = data,
            condition = condition,
            filterSource = filterSource,
            currentOnCount = currentOnCount,
            param = param,
            pageNo = pageNo,
            page = page
        )
    }
}
