/*
 * A suspending wrapper that fetches the getcar person filter options from
 * bookStatisticsSoldService and returns them unchanged.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.services.bookStatisticsSoldService
import cn.valrorio.common.models.PersonFilterRef

internal suspend fun loadGetcarPersons(): List<PersonFilterRef> {
    return bookStatisticsSoldService.getSoldStatGetcarPersons()
}
