/*
 * Suspends and returns bookStockBillService's getcar person list unchanged, adding no error
 * handling.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun stockFilterGetcarPersonList(): List<PersonFilterRef> =
    bookStockBillService.getStockGetcarPersons()
