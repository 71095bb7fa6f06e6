/*
 * Fetches the person filter entries from bookStatisticsStockService.getStockStatHechePersons and
 * returns that list as it is.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.models.PersonFilterRef

suspend fun onFilterClickHechePersonList(): List<PersonFilterRef> = bookStatisticsStockService.getStockStatHechePersons()
