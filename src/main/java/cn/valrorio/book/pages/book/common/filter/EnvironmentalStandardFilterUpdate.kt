package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：环保标准过滤列表更新
 */
internal class EnvironmentalStandardFilterUpdate(
    private val filterDelegate: MutableState<CommonFilterState>,
) : (List<String>) -> Unit {
    /**
     * Replaces environmentalStandard as a whole. The other filter fields carry over unchanged
     * through copy.
     */
    override fun invoke(it: List<String>) {
        writeFilter(filterDelegate, readFilter(filterDelegate).copy(environmentalStandard = it))
    }
}
