/*
 * Asks the book service to refresh permissions and returns the resulting book entity, or null.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import cn.valrorio.common.services.bookService
import cn.valrorio.core.database.entities.BookEntity

internal suspend fun refreshBookPermissions(): BookEntity? {
    return bookService.refreshPermissions()
}
