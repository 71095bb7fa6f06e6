/*
 * Produces the bill shown on the profit details page and its member rows. The route bill is used
 * as is or replaced by server detail, then joined with the book's contacts. Each stage writes a
 * warn log under the same trace tag.
 */
package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.userService

/**
 * 加载利润分配详情数据。
 * 1. 账本无效时直接返回路由账单和空成员列表。
 * 2. 需要服务端详情时请求账单详情，失败或为空时回退路由账单。
 * 3. 根据账单和账本联系人生成成员行。
 */
 suspend fun loadProfitDetailsPair(
    routeBook: ProfitDetailsBookInfo,
    routeState: ProfitDetailsRouteState,
): Pair<ProfitDetailsBillInfo, List<MemberRow>> {
    // A book id of zero or below skips every service call, contacts included.
    if (routeBook.bookId <= 0L) {
        profitDetailsLogger.warn(
            "[ProfitDetailsTrace] load.skip invalidBook routeBookId=${routeBook.bookId} bill=${routeState.bill.traceSummary()}"
        )
        return routeState.bill to emptyList()
    }
    val needsServerDetail = routeState.bill.needsServerDetail()
    profitDetailsLogger.warn(
        "[ProfitDetailsTrace] load.enter bookId=${routeBook.bookId} bookRole=${routeBook.bookRole} needsDetail=$needsServerDetail bill=${routeState.bill.traceSummary()}"
    )
    // The server is queried only when the route bill reports that it needs detail.
    val billDetail = if (!needsServerDetail) {
        routeState.bill
    } else {
        val r = BillService.getInstance().getBillDetail(
            billId = routeState.bill.billId,
            userId = userService.user.userId,
            bookId = routeBook.bookId
        )
        val detail = r.getOrNull()
        profitDetailsLogger.warn(
            "[ProfitDetailsTrace] detail.response success=${r.isSuccess} error=${r.exceptionOrNull()?.message.orEmpty()} detail=${detail?.let(::traceSummary) ?: "null"}"
        )
        // A failed call or a null detail falls back to the route bill, so loading still yields a
        // bill. The error is seen only in the log above.
        detail?.toProfitDetailsBillInfo() ?: routeState.bill
    }
    // Contacts are fetched whichever bill source won, and the rows are built from that final bill.
    val contacts = bookContactService.getContactsV2(routeBook.bookId, true)
    val rows = buildMemberRows(billDetail, contacts)
    // visibleRows counts rows holding at least one cost or sale item; firstRows shows at most
    // three.
    profitDetailsLogger.warn(
        "[ProfitDetailsTrace] load.result bill=${billDetail.traceSummary()} contacts=${contacts.size} rows=${rows.size} visibleRows=${rows.count { it.cost.items.isNotEmpty() || it.sale.items.isNotEmpty() }} firstRows=${rows.take(3).joinToString("|") { row -> "${row.userId}:${row.name}:cost=${row.cost.items.size}:sale=${row.sale.items.size}" }}"
    )
    return billDetail to rows
}
