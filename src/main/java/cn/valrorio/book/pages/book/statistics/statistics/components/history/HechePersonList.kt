/*
 * Suspends on the book history bill service and returns its history Heche persons as
 * PersonFilterRef entries, unmodified.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.services.getBookHistoryBillService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun getHechePersonList(): List<PersonFilterRef> =
  getBookHistoryBillService().getHistoryHechePersons()
