/*
 * Suspends while bookAllBillService fetches the payee persons used as filter references.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadAllPayeePersons(): List<PersonFilterRef> = bookAllBillService.getAllPayeePersons()
