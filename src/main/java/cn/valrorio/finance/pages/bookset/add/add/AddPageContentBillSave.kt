/*
 * Suspending adapter that passes one AddVoucherBill and the page's state holders to
 * addPageContentOnBill, moving the bill from first to last argument.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun addPageContentBillSave(
    bill: AddVoucherBill,
    logger: Logger,
    onNavigate: (routeId: String, query: Map<String, Any?>) -> Unit,
    title: MutableState<String>,
    bsId: MutableState<Long>,
    tmpId: MutableState<Long>,
    combines: MutableState<String>,
    selectedIndex: MutableIntState,
    voucher: MutableState<VoucherData>,
    bills: MutableState<List<AddVoucherBill>>,
    hideAdd: MutableState<Boolean>,
    sdate: MutableState<String>,
    edate: MutableState<String>
) {
    // Several arguments share the type MutableState<String>, so a swapped pair would still
    // compile; keep this order matched to the callee.
    addPageContentOnBill(
        logger,
        onNavigate,
        title,
        bsId,
        tmpId,
        combines,
        selectedIndex,
        voucher,
        bills,
        hideAdd,
        sdate,
        edate,
        bill
    )
}
