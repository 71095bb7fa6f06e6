/*
 * Decides, once a sale screen has loaded, whether to open the total amount keyboard on its own.
 * The permission and screen gates are checked first, then the amount text. The auto-focus flag is
 * set before a short wait and the keyboard call, so the keyboard opens at most once while that
 * flag stays true. The keyboard call receives all the screen states it works with.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import kotlinx.coroutines.delay

// Opens the total amount keyboard once for a newly added sale whose amount is still empty (or for refunds).
internal suspend fun saleTotalAmountAutoFocus(
    overviewAuth: Boolean,
    isApprOK: Boolean,
    isRefund: Boolean,
    hasAutoFocusedTotalAmountState: MutableState<Boolean>,
    isLoadedState: MutableState<Boolean>,
    isAddState: MutableState<Boolean>,
    canModifyInfoState: MutableState<Boolean>,
    currentSaleState: MutableState<CommonSaleItem>,
    amountKeyboardController: KeyboardController,
    amountValueColor: Long,
    modifyAuth: Boolean,
    isAppring: Boolean,
    closed: Boolean,
    hasTarget: Boolean,
    rawOverviewAuth: Boolean,
    targetName: String,
    activeAmountIndexState: MutableIntState,
    isRefundRoute: Boolean,
    isUptState: MutableState<Boolean>,
    lastPayTypeState: MutableState<String>,
    currentBookMemberPayeeState: MutableState<BillItemPerson>,
    currentBookMemberBookIdState: MutableState<Long>,
    bookIdState: MutableState<Long>,
    imgListState: MutableState<List<SaleImageItem>>,
    billSaleListState: MutableState<List<CommonSaleItem>>,
    refundSaleCacheState: MutableState<CommonSaleItem>
) {
    // All six must hold: not yet auto-focused, loaded, adding, editable, overview allowed and not
    // approved; if any fails, the call is skipped and the flag is left untouched.
    if (!hasAutoFocusedTotalAmountState.value &&
        isLoadedState.value &&
        isAddState.value &&
        canModifyInfoState.value &&
        overviewAuth &&
        !isApprOK
    ) {
        // Trimming makes an amount of only spaces count as empty.
        val currentTotalAmount = currentSaleState.value.allMoney.value.trim()
        // A refund opens the keyboard even with an amount such as "50". A normal sale with "50"
        // skips it and leaves the flag false, so a later call may still open the keyboard once the
        // amount is cleared.
        if (isRefund || currentTotalAmount.isBlank()) {
            // The flag is set before waiting, so a cancellation during the 250 ms delay still
            // blocks later attempts.
            hasAutoFocusedTotalAmountState.value = true
            delay(250)
            openTotalAmountKeyboard(
                amountKeyboardController,
                isRefund,
                amountValueColor,
                modifyAuth,
                overviewAuth,
                isApprOK,
                isAddState,
                isAppring,
                closed,
                hasTarget,
                rawOverviewAuth,
                targetName,
                canModifyInfoState,
                currentSaleState,
                activeAmountIndexState,
                isRefundRoute,
                isUptState,
                lastPayTypeState,
                currentBookMemberPayeeState,
                currentBookMemberBookIdState,
                bookIdState,
                imgListState,
                billSaleListState,
                refundSaleCacheState
            )
        }
    }
}
