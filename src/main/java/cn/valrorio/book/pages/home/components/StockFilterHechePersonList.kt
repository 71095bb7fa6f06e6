/*
 * Suspends and returns bookStockBillService's heche person list as is, so failures reach the
 * caller.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.HechePersonRef
import cn.valrorio.book.services.bookStockBillService

internal suspend fun stockFilterHechePersonList(): List<HechePersonRef> =
    bookStockBillService.getHechePersonList()
