/*
 * Fetches one page for the paged data source by passing the manager-mode and parameter states
 * themselves, not their values, with pageNo to requestSmoothPage.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListPage

internal class SmoothPageRequester(
    private val managerMode: MutableState<Boolean>,
    private val param: MutableState<ShenpiListParam>
) {
    suspend operator fun invoke(pageNo: Int): SmoothPagedListPage<ShenpiListItem> {
        return requestSmoothPage(managerMode, param, pageNo)
    }
}
