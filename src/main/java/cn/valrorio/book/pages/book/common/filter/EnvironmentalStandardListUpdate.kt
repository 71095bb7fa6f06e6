/*
 * Adapts writeEnvironmentalStandardList into a one-argument callback so that updateMultiFilter can
 * replace the environmental standard chip list.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：环保标准列表更新
 */
internal class EnvironmentalStandardListUpdate(
    private val environmentalStandardListDelegate: MutableState<List<ChipItem>>,
) : (List<ChipItem>) -> Unit {
    override fun invoke(it: List<ChipItem>) {
        writeEnvironmentalStandardList(environmentalStandardListDelegate, it)
    }
}
