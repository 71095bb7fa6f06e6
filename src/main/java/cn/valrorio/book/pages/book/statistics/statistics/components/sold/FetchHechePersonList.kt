/*
 * Suspends while it loads PersonFilterRef entries from the sold-statistics service and returns
 * them as a list.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.models.PersonFilterRef

suspend fun fetchHechePersonList(): List<PersonFilterRef> = bookStatisticsSoldService.getSoldStatHechePersons()
