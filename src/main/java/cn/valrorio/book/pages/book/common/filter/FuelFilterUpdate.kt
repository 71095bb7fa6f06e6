package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：燃料过滤列表更新
 */
internal class FuelFilterUpdate(
    private val filterDelegate: MutableState<CommonFilterState>,
) : (List<String>) -> Unit {
    /**
     * Replaces fuel as a whole and keeps every other filter field through copy.
     */
    override fun invoke(it: List<String>) {
        writeFilter(filterDelegate, readFilter(filterDelegate).copy(fuel = it))
    }
}
