/*
 * Binds param and billList into the page-loading function that the paged list calls with a page
 * number.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

/**
 * Each call suspends until requestSmoothPage returns the requested page.
 */
fun smoothPageRequester(
    param: MutableState<StockFilterParams>,
    billList: MutableState<List<Bill>>,
): suspend (Int) -> SmoothPagedListPage<Bill> = { pageNum ->
    requestSmoothPage(param, billList, pageNum)
}
