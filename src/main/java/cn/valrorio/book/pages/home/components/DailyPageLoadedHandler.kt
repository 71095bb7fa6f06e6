/*
 * Callback for a paged list that forwards each loaded page and its index to onDailyPageLoaded with
 * the captured daily state.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData

class DailyPageLoadedHandler(
    private val dailyState: DailyPageState
) : (Int, SmoothPagedListPage<DailyItemData>) -> Unit {
    override fun invoke(index: Int, page: SmoothPagedListPage<DailyItemData>) {
        onDailyPageLoaded(dailyState, index, page)
    }
}
