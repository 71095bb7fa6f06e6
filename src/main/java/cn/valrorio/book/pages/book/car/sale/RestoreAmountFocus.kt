/*
 * Reopens the total amount keyboard after a restore, once the page has loaded and no total has
 * been entered yet. Two early returns gate the work, then a fixed pause, then a fresh read of the
 * sale's total decides whether openTotalAmountKeyboard is called. All remaining arguments are
 * forwarded to that call as given.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import kotlinx.coroutines.delay

suspend fun restoreAmountFocus(
    restoreTotalAmountFocus: Boolean,
    isLoaded: MutableState<Boolean>,
    currentSale: MutableState<CommonSaleItem>,
    amountKeyboardController: KeyboardController,
    isRefund: Boolean,
    amountValueColor: Long,
    modifyAuth: Boolean,
    overviewAuth: Boolean,
    isApprOK: Boolean,
    isAdd: MutableState<Boolean>,
    isAppring: Boolean,
    closed: Boolean,
    hasTarget: Boolean,
    rawOverviewAuth: Boolean,
    targetName: String,
    canModifyInfo: MutableState<Boolean>,
    activeAmountIndex: MutableIntState,
    isRefundRoute: Boolean,
    isUpt: MutableState<Boolean>,
    lastPayType: MutableState<String>,
    currentBookMemberPayee: MutableState<BillItemPerson?>,
    currentBookMemberBookId: MutableState<Long>,
    bookId: MutableState<Long>,
    imgList: MutableState<List<SaleImageItem>>,
    billSaleList: MutableState<List<CommonSaleItem>>,
    refundSaleCache: MutableState<CommonSaleItem?>
) {
    // Nothing happens unless the caller asked for total amount focus to be restored.
    if (!restoreTotalAmountFocus) return
    // If the loaded flag is still false, the call ends here rather than waiting for loading to
    // finish.
    if (!readIsLoaded(isLoaded)) return
    // The total is read only after this 650 ms pause, so an amount entered during the wait stops
    // the keyboard from opening.
    delay(650)
    // Reopen the total amount keyboard only while no total has been entered
    if (readCurrentSale(currentSale).allMoney.value.isBlank()) {
        // Arguments are passed by position, so their order must match openTotalAmountKeyboard's
        // parameter list exactly; swapping two adjacent Booleans would still compile but change
        // behaviour.
        openTotalAmountKeyboard(
            amountKeyboardController,
            isRefund,
            amountValueColor,
            modifyAuth,
            overviewAuth,
            isApprOK,
            isAdd,
            isAppring,
            closed,
            hasTarget,
            rawOverviewAuth,
            targetName,
            canModifyInfo,
            currentSale,
            activeAmountIndex,
            isRefundRoute,
            isUpt,
            lastPayType,
            currentBookMemberPayee,
            currentBookMemberBookId,
            bookId,
            imgList,
            billSaleList,
            refundSaleCache
        )
    }
}
