/*
 * Handles typing in the end-price field: it filters the text to a decimal and stores it, then
 * updates the price filter and the count from both price fields.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class EndPriceInputHandler(
    private val endPrice: MutableState<String>,
    private val filter: MutableState<CommonFilterState>,
    private val startPrice: MutableState<String>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>
) : (String) -> Unit {
    override fun invoke(input: String) {
        // The filtered text is stored before the update, so updatePriceFromInput reads the cleaned
        // endPrice rather than the raw input.
        writeEndPrice(endPrice, onlyDecimal(input, 5))
        updatePriceFromInput(filter, startPrice, endPrice, scope, type, saleStatus, count, condition)
    }
}
