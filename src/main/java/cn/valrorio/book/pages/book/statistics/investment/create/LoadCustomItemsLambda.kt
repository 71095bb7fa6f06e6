/*
 * Runs loadCustomItems on the book and both bill pairs, logging any thrown failure instead of
 * propagating it, so the caller keeps running.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun loadCustomItemsLambda(
    book: MutableState<InvestmentBook>,
    costBill: MutableState<InvestmentBill>,
    baselineCostBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    baselineSaleBill: MutableState<InvestmentBill>,
    logger: Logger,
) {
    runCatching {
        // The baseline bills go in as the alt arguments; a null exception message is logged as an
        // empty string.
        loadCustomItems(
            book = book,
            costBill = costBill,
            altCostBill = baselineCostBill,
            saleBill = saleBill,
            altSaleBill = baselineSaleBill,
        )
    }.onFailure { e ->
        logger.error("[InvestmentCreate] load custom items failed", e.message ?: "")
    }
}
