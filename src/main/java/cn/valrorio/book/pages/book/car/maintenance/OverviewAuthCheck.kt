/*
 * Suspend check that asks bookService whether overview access is allowed for the page's book id;
 * the scope goes unused.
 */
package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CoroutineScope

internal class OverviewAuthCheck(
    private val pageParams: MaintenancePageParams,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = bookService.overviewAuth(pageParams.bookId)
}
