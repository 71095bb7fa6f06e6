/*
 * Submits the chosen customer book to the bill service as a sell-car send for the current runtime
 * user.
 */
package cn.valrorio.book.pages.book.customer.books

import cn.valrorio.book.services.BillOperationResult
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.userService

suspend fun sendSellCarResult(billService: BillService, routeState: CustomerBooksRouteState, item: CustomerBookItem): BillOperationResult {
    // Arguments are passed in this order: user, send bill, source book, chosen book, then the
    // assess flag.
    return billService.sendCustomerSellCar(
        userService.getRuntimeUserId(),
        routeState.sendBillId,
        routeState.sourceBookId,
        item.bookId,
        routeState.assess
    )
}
