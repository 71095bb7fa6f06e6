/*
 * Suspends while bookStatisticsSoldService fetches the pay person filter options, returning that
 * list unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadPayPersons(): List<PersonFilterRef> = bookStatisticsSoldService.getSoldStatPayPersons()
