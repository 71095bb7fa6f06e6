package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

// Price page helpers: the keyboard openers for each price field, their value handlers,
// the price-record navigation, a lifecycle effect and the price-record header button.
internal fun BookCarPricePricePage_openPriceRecords(
    loadingState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>,
    billState: MutableState<PriceBillData>,
    bookState: MutableState<PriceBookData>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>
) {
    // The system keyboard and the custom price keyboards are closed first, so neither stays open
    // over the records page.
    Uni.hideKeyboard()
    BookCarPricePricePage_closePriceKeyboards(controller, keyboardState)
    // Without a bill id this does nothing and shows no toast. The header button is also hidden in
    // that case.
    if (BookCarPricePricePage_lambda_17(billState).billId > 0) {
        // Fall back to the bill service's route params when the book id is not known yet
        val bookId = BookCarPricePricePage_lambda_14(bookState).bookId
            .takeIf { it > 0L }
            ?: resolveBillService(BookCarPricePricePage_lambda_17(billState).billId)?.routeParams?.get("bookId").asLong()
        // The id must be positive whether it came from bookState or the bill service's route
        // params. A missing service, missing param or non-positive value ends in the failure
        // toast.
        if (bookId > 0) {
            // Loading is turned on before navigating and is not cleared here.
            loadingState.value = true
            BookCarPricePricePage_lambda_5(navigateState).invoke(
                "pages/book/car/price-records/price-records",
                mapOf(
                    "bookId" to bookId,
                    "billId" to BookCarPricePricePage_lambda_17(billState).billId,
                    "carSystem" to BookCarPricePricePage_lambda_17(billState).carSystemText()
                )
            )
        } else {
            Uni.showFailToast("参数异常，请返回重试")
        }
    }
}

internal fun BookCarPricePricePage_openOnlinePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    // A failed permission check returns before any keyboard opens, so the value handler cannot
    // run.
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 1, "线上店铺标价", BookCarPricePricePage_lambda_17(billState).externalBiddingPrice, true, true, 2) {
        // An unchanged value never reaches setBill, so reopening and confirming does not touch the
        // flags.
        if (BookCarPricePricePage_lambda_17(billState).externalBiddingPrice != it) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                BookCarPricePricePage_lambda_17(billState).copy(
                    externalBiddingPrice = it
                )
            )
        }
    }
}

internal fun BookCarPricePricePage_openHallPriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 5, "线下店铺标价", BookCarPricePricePage_lambda_17(billState).hallPrice, true, true, 2) {
        if (BookCarPricePricePage_lambda_17(billState).hallPrice != it) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                BookCarPricePricePage_lambda_17(billState).copy(
                    hallPrice = it
                )
            )
        }
    }
}

internal fun BookCarPricePricePage_openFloorPriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    // This is read once, when the keyboard opens, not on confirm. If the online price was blank at
    // that moment, the confirmed floor price is copied into it as well, even if something else
    // filled it in the meantime.
    val shouldUpdateBidding = BookCarPricePricePage_lambda_17(billState).externalBiddingPrice.isBlank()
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 3, "店铺销售底价", BookCarPricePricePage_lambda_17(billState).floorPrice, false, true, 2) {
        // The bill is read again inside the callback, so edits made while the keyboard was open
        // are kept.
        val nextBill = BookCarPricePricePage_lambda_17(billState).copy(
            externalBiddingPrice = if (shouldUpdateBidding) {
                it
            } else {
                BookCarPricePricePage_lambda_17(billState).externalBiddingPrice
            },
            floorPrice = it
        )
        // setBill runs only when the floor price or the copied online price actually changes, so
        // confirming the same value leaves the bill and both flags alone.
        if (
            BookCarPricePricePage_lambda_17(billState).floorPrice != nextBill.floorPrice ||
            BookCarPricePricePage_lambda_17(billState).externalBiddingPrice != nextBill.externalBiddingPrice
        ) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                nextBill
            )
        }
    }
}

internal fun BookCarPricePricePage_openStaffMoneyKeyboard(
    routeState: MutableState<PriceRouteState>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 2, "账本内部底价", BookCarPricePricePage_lambda_17(billState).staffMoney, false, false, 4) { inputText ->
        val staffPrice = (inputText.toDoubleOrNull() ?: 0.0).times(10000.0).toInt()
        // All three staff fields are compared, so a new input that parses to the same staffPrice
        // is still saved if its text differs.
        val nextBill = BookCarPricePricePage_lambda_17(billState).copy(
            staffMoney = inputText,
            staffPrice = staffPrice,
            staffSaleMoney = staffPrice.toString()
        )
        if (
            BookCarPricePricePage_lambda_17(billState).staffMoney != nextBill.staffMoney ||
            BookCarPricePricePage_lambda_17(billState).staffPrice != nextBill.staffPrice ||
            BookCarPricePricePage_lambda_17(billState).staffSaleMoney != nextBill.staffSaleMoney
        ) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                nextBill
            )
        }
    }
}

internal fun BookCarPricePricePage_openColleaguePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    realNameState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    // The real-name check runs only after the permission check passes. If it fails, the keyboard
    // is not opened.
    if (!BookCarPricePricePage_ensureRealNameFor(realNameState, navigateState, "同行内网")) return
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 4, "同行内网底价", BookCarPricePricePage_lambda_17(billState).colleaguePrice, true, true, 2) {
        if (BookCarPricePricePage_lambda_17(billState).colleaguePrice != it) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                BookCarPricePricePage_lambda_17(billState).copy(
                    colleaguePrice = it
                )
            )
        }
    }
}

internal fun BookCarPricePricePage_openWholesalePriceKeyboard(
    routeState: MutableState<PriceRouteState>,
    realNameState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    billState: MutableState<PriceBillData>,
    source: String,
    flagState: MutableState<Boolean>,
    otherFlagState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    if (!BookCarPricePricePage_checkModifyPermission(routeState)) return
    // The wholesale price has the same gating as the colleague price: permission first, then real
    // name.
    if (!BookCarPricePricePage_ensureRealNameFor(realNameState, navigateState, "批发")) return
    BookCarPricePricePage_openNumberKeyboard(controller, keyboardState, 6, "全国批发一口价", BookCarPricePricePage_lambda_17(billState).wholesalePrice, false, false, 2) {
        if (BookCarPricePricePage_lambda_17(billState).wholesalePrice != it) {
            BookCarPricePricePage_setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                BookCarPricePricePage_lambda_17(billState).copy(
                    wholesalePrice = it
                )
            )
        }
    }
}

// Clears the resume block flag whenever the owner resumes
internal fun DisposableEffectScope.BookCarPricePricePage_lambda_61_lambda_60(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    resumeBlockState: MutableState<Boolean>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            resumeBlockState.value = false
        }
    }
    // The observer is added when the effect enters composition. While it is registered, each
    // resume clears the block flag.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        // Removing the observer on dispose stops a page that has left composition from still
        // writing to resumeBlockState.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
internal fun BookCarPricePricePage_lambda_101_lambda_99_lambda_64(
    billState: MutableState<PriceBillData>,
    bookState: MutableState<PriceBookData>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    loadingState: MutableState<Boolean>,
    controller: KeyboardCustomController,
    keyboardState: MutableState<Int>
) {
    // Showing the button only when billId is positive matches the guard in openPriceRecords, so a
    // tap always reaches the book id lookup.
    if (BookCarPricePricePage_lambda_17(billState).billId > 0) {
        Box(
            modifier = Modifier
                .height(44.dp)
                .pressEffectClickable(
                    radius = 15.dp,
                    position = PressPosition.Right,
                    sides = setOf(PressSide.Left)
                ) {
                    // The tap goes through openPriceRecords, so the keyboards are closed and the
                    // book id is checked before navigating.
                    BookCarPricePricePage_openPriceRecords(
                        loadingState = loadingState,
                        controller = controller,
                        keyboardState = keyboardState,
                        billState = billState,
                        bookState = bookState,
                        navigateState = navigateState
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "调价记录",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
