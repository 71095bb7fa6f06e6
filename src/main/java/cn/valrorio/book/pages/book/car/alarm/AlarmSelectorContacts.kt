/*
 * Loads the contacts of the book that the route parameters name by passing their bookId to
 * bookContactService.
 */
package cn.valrorio.book.pages.book.car.alarm

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

internal suspend fun loadAlarmContacts(routeParams: AlarmSelectorRouteParams): List<BookServiceBookContact> = bookContactService.getContacts(routeParams.bookId)
