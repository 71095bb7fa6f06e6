/*
 * Adapts writeFuelList into a one-argument callback. updateMultiFilter uses it to replace the
 * whole fuel chip list.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

/**
 * 过滤器逻辑：燃料列表更新
 */
internal class FuelListUpdate(
    private val fuelListDelegate: MutableState<List<ChipItem>>,
) : (List<ChipItem>) -> Unit {
    override fun invoke(it: List<ChipItem>) {
        writeFuelList(fuelListDelegate, it)
    }
}
