/*
 * Checks the route state's VIN with the bill service against the chosen book's id, passing zero as
 * the middle argument.
 */
package cn.valrorio.book.pages.book.customer.books

import cn.valrorio.book.services.BillService

suspend fun checkDuplicateVin(billService: BillService, routeState: CustomerBooksRouteState, item: CustomerBookItem): Map<String, Any> {
    return billService.checkVin(routeState.vin, 0L, item.bookId)
}
