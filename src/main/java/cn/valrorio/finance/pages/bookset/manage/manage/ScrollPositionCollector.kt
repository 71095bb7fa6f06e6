/*
 * A flow collector that writes every emitted scroll offset into BooksetManageScrollCache under
 * this page's scrollPositionKey.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val scrollPositionKey: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        BooksetManageScrollCache.update(scrollPositionKey, value)
    }
}
