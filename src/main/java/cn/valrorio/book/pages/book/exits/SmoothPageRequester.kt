/*
 * Adapts `requestSmoothPage` to the `suspend (Int) -> SmoothPagedListPage<Bill>` fetch shape,
 * capturing only the filter and search-text holders.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

/** 平滑分页请求桥接。 */
internal class SmoothPageRequester(
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>
) : suspend (Int) -> SmoothPagedListPage<Bill> {
    /**
     * The requested page index is forwarded as `pageNum`.
     */
    override suspend fun invoke(requestPage: Int): SmoothPagedListPage<Bill> {
        return requestSmoothPage(
            param = param,
            searchText = searchText,
            pageNum = requestPage
        )
    }
}
