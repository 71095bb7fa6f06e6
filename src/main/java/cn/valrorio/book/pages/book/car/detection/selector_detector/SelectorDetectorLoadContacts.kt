/*
 * Fetches the contacts for the route state's bookId from the shared book contact service,
 * suspending until they return.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService

internal suspend fun loadContacts(routeState: SelectorDetectorRouteState): List<BookServiceBookContact> =
    bookContactService.getContacts(routeState.bookId)
