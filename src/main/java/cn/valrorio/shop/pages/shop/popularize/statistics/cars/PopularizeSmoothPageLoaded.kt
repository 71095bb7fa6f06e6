/*
 * Wraps the smooth paged list's page-loaded callback as a function object that passes each
 * requested page and loaded page, with the held state and controller, to onSmoothPageLoaded.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.shop.services.PopularizeCar

private class PopularizeSmoothPageLoaded(
    private val state: PopularizeCarsState,
    private val controller: PopularizeCarsController?
) : (Int, SmoothPagedListPage<PopularizeCar>) -> Unit {
    override fun invoke(requestedPage: Int, page: SmoothPagedListPage<PopularizeCar>) {
        onSmoothPageLoaded(state, controller, requestedPage, page)
    }
}
