/*
 * Normalizes the typed price range, writes both fields back, then pushes the result into the
 * filter and the count.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class NormalizePriceRange(
    private val startPrice: MutableState<String>,
    private val endPrice: MutableState<String>,
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>
) : () -> Unit {
    override fun invoke() {
        // normalizeRange gets both current texts together, so any correction can depend on the
        // start and end as a pair.
        val (start, end) = normalizeRange(
            readStartPrice(startPrice),
            readEndPrice(endPrice)
        )
        // Both fields are written first because updatePriceFromInput reads startPrice and
        // endPrice, not the local start and end.
        writeStartPrice(startPrice, start)
        writeEndPrice(endPrice, end)
        updatePriceFromInput(filter, startPrice, endPrice, scope, type, saleStatus, count, condition)
    }
}
