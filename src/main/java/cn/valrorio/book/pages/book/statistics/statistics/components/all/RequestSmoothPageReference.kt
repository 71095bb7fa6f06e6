/*
 * Captures the query parameter state so a pager can request a page of bills by number alone,
 * delegating to requestSmoothPage.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

internal class RequestSmoothPageReference(private val param: MutableState<AllQueryParams>) {
    suspend operator fun invoke(pageNum: Int): SmoothPagedListPage<Bill> = requestSmoothPage(param, pageNum)
}
