/*
 * Fetches the contacts of the route's book from the shared book service as rows of string-keyed
 * maps.
 */
package cn.valrorio.book.pages.book.customer.selector

import cn.valrorio.common.services.bookService

internal suspend fun loadContacts(routeParams: SelectorRouteParams): List<Map<String, Any?>> {
    return bookService.getBookContacts(routeParams.bookId)
}
