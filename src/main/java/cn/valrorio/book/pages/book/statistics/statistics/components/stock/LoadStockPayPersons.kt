/*
 * Loads the payer filter options by calling the stock statistics service and returning its list
 * unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.models.PersonFilterRef

/** 加载付款人筛选列表。 */
internal class LoadStockPayPersons {
    /**
     * This is a suspending call, so it must run from a coroutine.
     */
    suspend fun invoke(): List<PersonFilterRef> {
        return bookStatisticsStockService.getStockStatPayPersons()
    }
}
