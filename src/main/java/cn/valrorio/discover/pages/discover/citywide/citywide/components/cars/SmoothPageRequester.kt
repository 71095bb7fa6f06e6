/*
 * A suspending page loader that delegates to requestSmoothPage and returns its possibly null page
 * unchanged.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.discover.services.CitywideCarParam

internal class SmoothPageRequester(
    private val pagingParam: MutableState<CitywideCarParam>,
    private val funcAuth: Boolean,
) : suspend (Int) -> SmoothPagedListPage<CitywideCarRow>? {
    override suspend fun invoke(page: Int): SmoothPagedListPage<CitywideCarRow>? {
        // The shared MutableState itself is passed, not its current value. funcAuth stays fixed
        // from construction.
        return requestSmoothPage(pagingParam, funcAuth, page)
    }
}
