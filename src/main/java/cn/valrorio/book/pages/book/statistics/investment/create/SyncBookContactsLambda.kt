/*
 * Runs syncBookContacts on the book, current bills and baseline bills, logging any thrown error
 * with its message instead of rethrowing.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun syncBookContactsLambda(
    book: MutableState<InvestmentBook>,
    costBill: MutableState<InvestmentBill>,
    saleBill: MutableState<InvestmentBill>,
    baselineCostBill: MutableState<InvestmentBill>,
    baselineSaleBill: MutableState<InvestmentBill>,
    logger: Logger,
) {
    runCatching {
        // The arguments are positional, so they must follow the parameter order: cost, sale,
        // baseline cost, then baseline sale.
        syncBookContacts(book, costBill, saleBill, baselineCostBill, baselineSaleBill)
    }.onFailure { e ->
        logger.error("[InvestmentCreate] sync contacts failed", e.message ?: "")
    }
}
