/*
 * Suspending wrapper that fetches the person filter list from bookStockBillService with no
 * arguments.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadContacts(): List<PersonFilterRef> = bookStockBillService.getStockGetcarPersons()
