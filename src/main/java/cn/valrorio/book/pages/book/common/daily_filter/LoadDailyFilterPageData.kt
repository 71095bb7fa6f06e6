/*
 * Resolves the book id from bookIdState through bookIdOf, then loads filter data for it with the
 * given selections and logger, returning loadDailyFilterData's result unchanged.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun loadDailyFilterPageData(
    selectedItem: List<String>,
    selectedPayAccounts: List<String>,
    selectedLinks: DailyFilterLinkSelections,
    logger: Logger,
    bookIdState: MutableState<Long>
): DailyFilterLoadedData {
    return loadDailyFilterData(
        bookIdOf(bookIdState),
        selectedItem,
        selectedPayAccounts,
        selectedLinks,
        logger = logger
    )
}
