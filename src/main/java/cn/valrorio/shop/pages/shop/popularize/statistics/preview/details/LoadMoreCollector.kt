/*
 * Flow collector that calls state.loadMore for each true value it receives and ignores false
 * values.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val state: PreviewDetailsState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            state.loadMore()
        }
    }
}
