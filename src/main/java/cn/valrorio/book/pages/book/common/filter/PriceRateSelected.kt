/*
 * Handles a tap on a price-rate option: it toggles the stored rate, resets the price fields for
 * that rate and refreshes the count.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PriceRateSelected(
    private val filter: MutableState<CommonFilterState>,
    private val startPrice: MutableState<String>,
    private val endPrice: MutableState<String>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Choosing "不限", or tapping the current rate again, stores an empty rate, which means no
        // rate is selected.
        val newPriceRate = if (value == "不限" || readFilter(filter).priceRate == value) "" else value
        writeFilter(filter, readFilter(filter).copy(priceRate = newPriceRate))
        // An empty rate reaches initPriceRange as "不限", so the price fields are set up the same
        // way as for the no-limit option.
        val rate = if (newPriceRate.isNotBlank()) newPriceRate else "不限"
        initPriceRange(startPrice, endPrice, rate)
        refreshCount(scope, type, filter, saleStatus, count, condition)
    }
}
