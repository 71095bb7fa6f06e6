/*
 * A page-loaded callback that passes each loaded page and its index to onSmoothPageLoaded. It also
 * passes the list source and the condition, row and no-cars states.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage

internal class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<CitywideCarRow>,
    private val condition: MutableState<Map<String, List<String>>>,
    private val dataList: MutableState<List<CitywideCarRow>>,
    private val noCars: MutableState<Boolean>,
) : (Int, SmoothPagedListPage<CitywideCarRow>) -> Unit {
    override fun invoke(index: Int, page: SmoothPagedListPage<CitywideCarRow>) {
        // dataList fills the rowsState slot and noCars fills the lastPageState slot, so renaming
        // either side needs this mapping checked.
        onSmoothPageLoaded(
            source = smoothList,
            conditionState = condition,
            rowsState = dataList,
            lastPageState = noCars,
            pageIndex = index,
            page = page,
        )
    }
}
