/*
 * Tells whether a gearbox option counts as selected by comparing it with the stored gearbox after
 * that value passes through normalizeGearbox.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：变速箱匹配
 */
internal class GearboxMatches(
    private val filterDelegate: MutableState<CommonFilterState>,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = normalizeGearbox(readFilter(filterDelegate).gearbox) == it
}
