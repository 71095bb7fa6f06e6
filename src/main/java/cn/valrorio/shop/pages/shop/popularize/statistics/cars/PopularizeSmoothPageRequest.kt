/*
 * Wraps the smooth paged list's page fetch as a suspend function object that passes each page
 * number, with the held state and allData flag, to requestSmoothPage.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.shop.services.PopularizeCar

private class PopularizeSmoothPageRequest(
    private val state: PopularizeCarsState,
    private val allData: Boolean
) : suspend (Int) -> SmoothPagedListPage<PopularizeCar> {
    override suspend fun invoke(fetchPage: Int): SmoothPagedListPage<PopularizeCar> {
        return requestSmoothPage(state, allData, fetchPage)
    }
}
