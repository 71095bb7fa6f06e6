/*
 * Serves as the start-price text-field callback: each edit is cleaned, stored in startPrice, and
 * the price filter is then recomputed from both price states and the shared query states.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** PriceInputHandler 处理起始价输入并刷新价格筛选。 */
internal class PriceInputHandler(
    private val startPrice: MutableState<String>,
    private val filter: MutableState<CommonFilterState>,
    private val endPrice: MutableState<String>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>,
) : (String) -> Unit {

    /** 过滤起始价输入中的非数字内容后保存，并据此更新价格筛选。 */
    override fun invoke(it: String) {
        // Writing the state first means any read of startPrice inside updatePriceFromInput sees
        // the cleaned text, not the raw input.
        writeStartPrice(startPrice, onlyDecimal(it, 5))
        updatePriceFromInput(
            filter = filter,
            startPrice = startPrice,
            endPrice = endPrice,
            scope = scope,
            type = type,
            saleStatus = saleStatus,
            count = count,
            condition = condition,
        )
    }
}
