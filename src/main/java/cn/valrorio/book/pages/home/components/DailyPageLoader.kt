/*
 * Suspending page loader that passes the requested index to requestDailyPage with the captured
 * state and logger, and returns its result, which may be null.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.core.utils.Logger

class DailyPageLoader(
    private val dailyState: DailyPageState,
    private val logger: Logger
) : suspend (Int) -> SmoothPagedListPage<DailyItemData>? {
    override suspend fun invoke(index: Int): SmoothPagedListPage<DailyItemData>? {
        return requestDailyPage(dailyState, logger, index)
    }
}
