package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.models.UserModel
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.Icon
import coil.compose.AsyncImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.GifResourceImage
import kotlin.text.isBlank
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.navigationBarsPadding
import cn.valrorio.common.services.bookService
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject

// Price page: declarations of another version (price list/card content with a PriceConfig, the BookCarPricePricePage_*
// keyboard openers and lambdas) that nothing calls. Moved here unchanged from Price.kt, left out of the build.

private fun openNumberKeyboard(
    controller: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    keyboard: Int,
    title: String,
    value: String,
    allowDecimal: Boolean,
    showClear: Boolean,
    decimalLength: Int,
    onInput: (String) -> Unit,
) {
    // Closing first resets the index to 0, then this keyboard's index is set.
    closePriceKeyboards(controller, activeKeyboardState)
    activeKeyboardState.value = keyboard
    Uni.hideKeyboard()
    controller.open(
        KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            title = title,
            maxlength = 9,
            defaultValue = value,
            valueColor = Color(0xFFC40000),
            unit = "\u4e07\u5143",
            showPoint = allowDecimal,
            fixed = decimalLength,
            onChange = onInput,
            onConfirm = { text: String ->
                onInput(text)
                if (activeKeyboardState.value == keyboard) {
                    activeKeyboardState.value = 0
                }
            },
            onShowOrHide = { visible: Boolean ->
                activeKeyboardState.value = if (visible) keyboard else 0
            },
        )
    )
}

private fun openPriceType(
    eventUnsubs: SnapshotStateList<Pair<String, String>>,
    isPageLoadingState: MutableState<Boolean>,
    keyboardController: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    routeInfoState: MutableState<PriceRouteState>,
    bookState: MutableState<PriceBookData?>,
    billState: MutableState<PriceBillData>,
    cacheKey: String,
    pendingSaveState: MutableState<Boolean>,
    hasChangesState: MutableState<Boolean>,
    emitEventState: State<(String, Map<String, Any>) -> Unit>,
    isHallPriceType: Boolean
) {
    // Keyboards close before the permission check, so they close even when editing is refused.
    Uni.hideKeyboard()
    closePriceKeyboards(keyboardController, activeKeyboardState)
    if (!checkModifyPermission(routeInfoState)) return
    val callbackScope = pricePageCallbackScope
    // Timestamp plus hall/online suffix gives each opening its own event name, so a listener left
    // from an earlier opening never receives this choice.
    val eventName = "car_price_type_${System.currentTimeMillis()}_${if (isHallPriceType) "hall" else "online"}"
    // Declared before the listener so the callback can capture it; it only runs after EventUtil.on
    // has returned and the real id has been stored here.
    var unsub = ""
    // One-shot listener: the price type page reports its choice once, then the listener is removed.
    unsub = EventUtil.on(eventName) { data ->
        val payload = asMap(data) ?: emptyMap()
        val modifyAll = asBoolean(payload["modifyAll"], false)
        val selectedPriceType = payload["priceType"].asInt()
        // Clears the loading flag set just before the price type page was opened.
        isPageLoadingState.value = false
        // Uses the page-independent scope so the request can still finish after this page is gone.
        callbackScope.launch {
            modifyPriceType(
                bookState,
                billState,
                cacheKey,
                pendingSaveState,
                hasChangesState,
                isHallPriceType,
                modifyAll,
                selectedPriceType
            )
        }
        EventUtil.off(eventName, unsub)
        eventUnsubs.remove(eventName to unsub)
    }
    // Registered before the page is opened, so the pair is in the list when the callback removes
    // it.
    eventUnsubs.add(eventName to unsub)
    isPageLoadingState.value = true
    readEmitEvent(emitEventState)(
        "pages/book/car/price-type/price-type", mapOf(
            "event" to eventName,
            "priceType" to if (isHallPriceType) readBill(billState).hallPriceType else readBill(billState).priceType,
            "modifyAll" to (readBill(billState).billId > 0L)
        )
    )
}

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
    closePriceKeyboards(controller, keyboardState)
    // Without a bill id this does nothing and shows no toast. The header button is also hidden in
    // that case.
    if (billState.value.billId > 0) {
        // Fall back to the bill service's route params when the book id is not known yet
        val bookId = bookState.value.bookId
            .takeIf { it > 0L }
            ?: resolveBillService(billState.value.billId)?.routeParams?.get("bookId").asLong()
        // The id must be positive whether it came from bookState or the bill service's route
        // params. A missing service, missing param or non-positive value ends in the failure
        // toast.
        if (bookId > 0) {
            // Loading is turned on before navigating and is not cleared here.
            loadingState.value = true
            navigateState.value.invoke(
                "pages/book/car/price-records/price-records",
                mapOf(
                    "bookId" to bookId,
                    "billId" to billState.value.billId,
                    "carSystem" to billState.value.carSystemText()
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
    if (!checkModifyPermission(routeState)) return
    openNumberKeyboard(controller, keyboardState, 1, "线上店铺标价", billState.value.externalBiddingPrice, true, true, 2) {
        // An unchanged value never reaches setBill, so reopening and confirming does not touch the
        // flags.
        if (billState.value.externalBiddingPrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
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
    if (!checkModifyPermission(routeState)) return
    openNumberKeyboard(controller, keyboardState, 5, "线下店铺标价", billState.value.hallPrice, true, true, 2) {
        if (billState.value.hallPrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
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
    if (!checkModifyPermission(routeState)) return
    // This is read once, when the keyboard opens, not on confirm. If the online price was blank at
    // that moment, the confirmed floor price is copied into it as well, even if something else
    // filled it in the meantime.
    val shouldUpdateBidding = billState.value.externalBiddingPrice.isBlank()
    openNumberKeyboard(controller, keyboardState, 3, "店铺销售底价", billState.value.floorPrice, false, true, 2) {
        // The bill is read again inside the callback, so edits made while the keyboard was open
        // are kept.
        val nextBill = billState.value.copy(
            externalBiddingPrice = if (shouldUpdateBidding) {
                it
            } else {
                billState.value.externalBiddingPrice
            },
            floorPrice = it
        )
        // setBill runs only when the floor price or the copied online price actually changes, so
        // confirming the same value leaves the bill and both flags alone.
        if (
            billState.value.floorPrice != nextBill.floorPrice ||
            billState.value.externalBiddingPrice != nextBill.externalBiddingPrice
        ) {
            setBill(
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
    if (!checkModifyPermission(routeState)) return
    openNumberKeyboard(controller, keyboardState, 2, "账本内部底价", billState.value.staffMoney, false, false, 4) { inputText ->
        val staffPrice = (inputText.toDoubleOrNull() ?: 0.0).times(10000.0).toInt()
        // All three staff fields are compared, so a new input that parses to the same staffPrice
        // is still saved if its text differs.
        val nextBill = billState.value.copy(
            staffMoney = inputText,
            staffPrice = staffPrice,
            staffSaleMoney = staffPrice.toString()
        )
        if (
            billState.value.staffMoney != nextBill.staffMoney ||
            billState.value.staffPrice != nextBill.staffPrice ||
            billState.value.staffSaleMoney != nextBill.staffSaleMoney
        ) {
            setBill(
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
    if (!checkModifyPermission(routeState)) return
    // The real-name check runs only after the permission check passes. If it fails, the keyboard
    // is not opened.
    if (!ensureRealNameFor(realNameState, navigateState, "同行内网")) return
    openNumberKeyboard(controller, keyboardState, 4, "同行内网底价", billState.value.colleaguePrice, true, true, 2) {
        if (billState.value.colleaguePrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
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
    if (!checkModifyPermission(routeState)) return
    // The wholesale price has the same gating as the colleague price: permission first, then real
    // name.
    if (!ensureRealNameFor(realNameState, navigateState, "批发")) return
    openNumberKeyboard(controller, keyboardState, 6, "全国批发一口价", billState.value.wholesalePrice, false, false, 2) {
        if (billState.value.wholesalePrice != it) {
            setBill(
                source,
                billState,
                flagState,
                otherFlagState,
                billState.value.copy(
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
    if (billState.value.billId > 0) {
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

/**
 * Emits two or three items in this order: the car system header only when carSystem has
 * non-whitespace text, then the price card, then a 20dp bottom spacer.
 */
private fun LazyListScope.priceListContent(
    bill: MutableState<PriceBillData>,
    priceConfig: MutableState<PriceConfig>,
    priceTypeState: MutableState<*>,
    billId: String,
    editState: State<*>,
    labelPicker: LabelPickerController,
    wholesaleData: MutableState<WholesaleCarData?>,
    keyboardIndex: MutableState<Int>,
    priceList: SnapshotStateList<PriceData>,
    pickerState: MutableState<*>,
    keyboard: KeyboardCustomController,
    quoteData: MutableState<*>,
    billSnapshot: MutableState<*>,
) {
    // 车系不为空时显示车系信息
    if (bill.value.carSystem.isNotBlank()) {
        item {
            carSystemHeader(bill)
        }
    }

    // 报价表单卡片
    item {
        priceCardItem(
            priceConfig = priceConfig,
            priceTypeState = priceTypeState,
            bill = bill,
            billId = billId,
            editState = editState,
            labelPicker = labelPicker,
            wholesaleData = wholesaleData,
            keyboardIndex = keyboardIndex,
            priceList = priceList,
            pickerState = pickerState,
            keyboard = keyboard,
            quoteData = quoteData,
            billSnapshot = billSnapshot,
        )
    }

    // 底部间距
    item { Spacer(modifier = Modifier.height(20.dp)) }
}

/**
 * 车系头部信息
 */
@Composable
private fun LazyItemScope.carSystemHeader(
    bill: MutableState<PriceBillData>,
) {
    // Kept to a single centred line, ellipsized when too long. The base size of 14 goes through
    // the display service before becoming sp, so the rendered size follows its scaling.
    Text(
        text = carSystemText(bill.value),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 5.dp, vertical = 5.dp),
        color = colorResource(id = R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
private fun LazyItemScope.priceCardItem(
    priceConfig: MutableState<PriceConfig>,
    priceTypeState: MutableState<*>,
    bill: MutableState<PriceBillData>,
    billId: String,
    editState: State<*>,
    labelPicker: LabelPickerController,
    wholesaleData: MutableState<WholesaleCarData?>,
    keyboardIndex: MutableState<Int>,
    priceList: SnapshotStateList<PriceData>,
    pickerState: MutableState<*>,
    keyboard: KeyboardCustomController,
    quoteData: MutableState<*>,
    billSnapshot: MutableState<*>,
) {
    // Arguments are positional, so their order must match PriceContentCard's parameter order.
    // Prices count as editable only when both priceConfig's modifyPrice flag and overviewAuth
    // hold.
    PriceContentCard(
        bill.value,
        wholesaleData.value,
        priceConfig.value.showSaleMoney,
        priceConfig.value.modifyPrice && overviewAuth(priceConfig),
        UserModel.isRealNameVerified(getUserService().user),
        keyboardIndex.value,
        remember(priceConfig, priceTypeState, bill, billId, editState) {
            {
                openModelTypePicker(
                    priceList,
                    pickerState,
                    keyboard,
                    keyboardIndex,
                    priceConfig,
                    priceTypeState,
                    bill,
                    billId,
                    quoteData,
                    billSnapshot,
                    editState
                )
            }
        },
        remember(priceConfig, priceTypeState, bill, billId, editState) {
            {
                openVariantTypePicker(
                    priceList,
                    pickerState,
                    keyboard,
                    keyboardIndex,
                    priceConfig,
                    priceTypeState,
                    bill,
                    billId,
                    quoteData,
                    billSnapshot,
                    editState
                )
            }
        },
        remember(priceConfig, bill, billId) {
            {
                // Keyboards one to four are keyed only on priceConfig, bill and billId. The fifth
                // and sixth also depend on editState and pickerState.
                openFirstPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, bill, billId) {
            {
                openSecondPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, bill, billId) {
            {
                openThirdPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, bill, billId) {
            {
                openFourthPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, editState, bill, billId) {
            {
                openFifthPriceKeyboard(
                    priceConfig,
                    pickerState,
                    editState,
                    bill,
                    billId,
                    quoteData,
                    billSnapshot,
                    keyboard,
                    keyboardIndex
                )
            }
        },
        remember(priceConfig, editState, bill, billId) {
            {
                openSixthPriceKeyboard(
                    priceConfig,
                    pickerState,
                    editState,
                    bill,
                    billId,
                    quoteData,
                    billSnapshot,
                    keyboard,
                    keyboardIndex
                )
            }
        },
        remember(priceConfig, editState, bill, labelPicker, billId) {
            {
                openPriceLabelPicker(
                    labelPicker,
                    keyboard,
                    keyboardIndex,
                    priceConfig,
                    pickerState,
                    editState,
                    bill,
                    billId,
                    quoteData,
                    billSnapshot
                )
            }
        },
        remember(priceConfig) {
            { canModifyAfterClose(keyboard, keyboardIndex, priceConfig) }
        },
        remember(bill, billId) {
            { value: String -> setBillValue(bill, billId, quoteData, billSnapshot, value) }
        },
        remember(priceConfig) {
            { canModifyAfterCloseSecond(keyboard, keyboardIndex, priceConfig) }
        },
        remember(bill, billId) {
            { value: String -> setBillValueSecond(bill, billId, quoteData, billSnapshot, value) }
        },
        remember(priceConfig, editState) {
            { canModifyPrice(priceConfig, pickerState, editState) }
        },
        remember(bill, billId) {
            { value: String -> setBillValueThird(bill, billId, quoteData, billSnapshot, value) }
        },
        remember(priceConfig, editState) {
            { canModifyPriceSecond(priceConfig, pickerState, editState) }
        },
        remember(bill, billId) {
            { value: String -> setBillValueFourth(bill, billId, quoteData, billSnapshot, value) }
        },
        remember(priceConfig) {
            { onPriceCardAction(priceConfig) }
        },
    )
}

private fun openModelTypePicker(
    priceList: SnapshotStateList<PriceData>,
    pickerState: MutableState<*>,
    keyboard: KeyboardCustomController,
    keyboardIndex: MutableState<Int>,
    priceConfig: MutableState<PriceConfig>,
    priceTypeState: MutableState<*>,
    bill: MutableState<PriceBillData>,
    billId: String,
    quoteData: MutableState<*>,
    billSnapshot: MutableState<*>,
    editState: State<*>,
) {
    // Shares openPriceType with openVariantTypePicker. The only difference is this final flag,
    // false here and true there.
    openPriceType(
        priceList,
        pickerState,
        keyboard,
        keyboardIndex,
        priceConfig,
        priceTypeState,
        bill,
        billId,
        quoteData,
        billSnapshot,
        editState,
        false
    )
}

private fun openVariantTypePicker(
    priceList: SnapshotStateList<PriceData>,
    pickerState: MutableState<*>,
    keyboard: KeyboardCustomController,
    keyboardIndex: MutableState<Int>,
    priceConfig: MutableState<PriceConfig>,
    priceTypeState: MutableState<*>,
    bill: MutableState<PriceBillData>,
    billId: String,
    quoteData: MutableState<*>,
    billSnapshot: MutableState<*>,
    editState: State<*>,
) {
    // Same call as openModelTypePicker except for the final flag, which is true here.
    openPriceType(
        priceList,
        pickerState,
        keyboard,
        keyboardIndex,
        priceConfig,
        priceTypeState,
        bill,
        billId,
        quoteData,
        billSnapshot,
        editState,
        true
    )
}

private fun canModifyAfterClose(
    keyboard: KeyboardCustomController,
    keyboardIndex: MutableState<Int>,
    priceConfig: MutableState<PriceConfig>,
): Boolean {
    // Keyboards close before the permission check, so they close even when the result is false.
    closePriceKeyboards(keyboard, keyboardIndex)
    return checkModifyPermission(priceConfig)
}

private fun setBillValue(
    bill: MutableState<PriceBillData>,
    billId: String,
    quoteData: MutableState<*>,
    billSnapshot: MutableState<*>,
    value: String,
) {
    // Only carSystem changes. Every other field is carried over from bill.value as read at call
    // time, and the copy goes through setBill together with billId, quoteData and billSnapshot.
    setBill(
        billId,
        bill,
        quoteData,
        billSnapshot,
        bill.value.copy(carSystem = value)
    )
}

/**
 * Behaves exactly like canModifyAfterClose: keyboards close first, then the permission result is
 * returned.
 */
private fun canModifyAfterCloseSecond(
    keyboard: KeyboardCustomController,
    keyboardIndex: MutableState<Int>,
    priceConfig: MutableState<PriceConfig>,
): Boolean {
    closePriceKeyboards(keyboard, keyboardIndex)
    return checkModifyPermission(priceConfig)
}

/**
 * Lays out the pricing form: store prices, internal price, peer price and wholesale price, each
 * followed by its remarks. activeCursor picks the highlighted row: 1 online, 5 hall, 3 floor, 2
 * staff, 4 colleague, 6 wholesale. These codes do not follow screen order, so keep them in step
 * with whatever sets activeCursor.
 */
@Composable
private fun PriceContentCard(
    bill: PriceBillData,
    wholesaleCar: WholesaleCarData,
    showSaleMoney: Boolean,
    canEdit: Boolean,
    isRealName: Boolean,
    activeCursor: Int,
    onPriceTypeTap: () -> Unit,
    onHallPriceTypeTap: () -> Unit,
    onOnlinePriceTap: () -> Unit,
    onHallPriceTap: () -> Unit,
    onFloorPriceTap: () -> Unit,
    onStaffMoneyTap: () -> Unit,
    onColleaguePriceTap: () -> Unit,
    onWholesalePriceTap: () -> Unit,
    onWholesaleDateTap: () -> Unit,
    onStoreRemarksTap: () -> Boolean,
    onStoreRemarksChange: (String) -> Unit,
    onStaffRemarksTap: () -> Boolean,
    onStaffRemarksChange: (String) -> Unit,
    onColleagueRemarksTap: () -> Boolean,
    onColleagueRemarksChange: (String) -> Unit,
    onWholesaleRemarksTap: () -> Boolean,
    onWholesaleRemarksChange: (String) -> Unit,
    onReadonlyTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PriceTypeRow(
            title = "线上店铺标价",
            typeName = priceTypeName(bill.priceType),
            typeIcon = priceTypeIcon(bill.priceType),
            description = "标价之后自动同步店铺",
            price = bill.externalBiddingPrice,
            selected = activeCursor == 1,
            canEdit = canEdit,
            onTypeTap = onPriceTypeTap,
            onPriceTap = onOnlinePriceTap,
            onReadonlyTap = onReadonlyTap,
            isEnabled = true,
        )
        PriceTypeRow(
            title = "线下店铺标价",
            typeName = priceTypeName(bill.hallPriceType),
            typeIcon = priceTypeIcon(bill.hallPriceType),
            description = "标价之后自动同步店铺并用于打印价签",
            price = bill.hallPrice,
            selected = activeCursor == 5,
            canEdit = canEdit,
            onTypeTap = onHallPriceTypeTap,
            onPriceTap = onHallPriceTap,
            onReadonlyTap = onReadonlyTap,
            isEnabled = true,
        )
        SimplePriceRow(
            title = "店铺销售底价",
            description = "同步店铺仅店铺成员可见",
            price = bill.floorPrice,
            selected = activeCursor == 3,
            canEdit = canEdit,
            showBadge = false,
            onPriceTap = onFloorPriceTap,
            onReadonlyTap = onReadonlyTap,
        )
        RemarksCard(bill.storeRemarks, "给店铺成员留言", canEdit, onStoreRemarksTap, onStoreRemarksChange, onReadonlyTap)

        SectionGap()
        if (showSaleMoney) {
            SimplePriceRow(
                title = "账本内部底价",
                subtitle = "(仅账本内成员可见)",
                description = "可用于在“设置利润”里以此价格计算员工销售业绩",
                price = bill.staffMoney,
                selected = activeCursor == 2,
                canEdit = canEdit,
                showBadge = false,
                onPriceTap = onStaffMoneyTap,
                onReadonlyTap = onReadonlyTap,
            )
        } else {
            // When the internal price is hidden, this 5dp white strip keeps a gap between the
            // section break and the staff remarks.
            Spacer(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(colorResource(id = R.color.color_FFFFFF)),
            )
        }
        RemarksCard(bill.staffRemarks, "账本内部备注", canEdit, onStaffRemarksTap, onStaffRemarksChange, onReadonlyTap)

        SectionGap()
        // Editing here also needs isRealName. The read-only tap goes to the price handler rather
        // than onReadonlyTap, so that handler must cope with being called while editing is off.
        SimplePriceRow(
            title = "同行内网底价",
            description = "同步同行内网",
            price = bill.colleaguePrice,
            selected = activeCursor == 4,
            canEdit = canEdit && isRealName,
            showBadge = false,
            onPriceTap = onColleaguePriceTap,
            onReadonlyTap = onColleaguePriceTap,
        )
        // The read-only lambda reuses the tap handler and drops its Boolean result.
        RemarksCard(bill.colleagueRemarks, "同行内网备注说明", canEdit && isRealName, onColleagueRemarksTap, onColleagueRemarksChange) { onColleagueRemarksTap() }

        SectionGap()
        SimplePriceRow(
            title = "全国批发一口价",
            description = "同步全国批发",
            price = bill.wholesalePrice,
            selected = activeCursor == 6,
            canEdit = canEdit && isRealName,
            showBadge = true,
            showNote = true,
            hasWholesaleCar = wholesaleCar.id > 0L,
            onPriceTap = onWholesalePriceTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        // The date row shares the wholesale price's edit rule, and its read-only tap goes to the
        // wholesale price handler.
        WholesaleDateRow(
            date = bill.wholesaleDate,
            canEdit = canEdit && isRealName,
            onDateTap = onWholesaleDateTap,
            onReadonlyTap = onWholesalePriceTap,
        )
        RemarksCard(bill.wholesaleRemarks, "批发备注说明", canEdit && isRealName, onWholesaleRemarksTap, onWholesaleRemarksChange) { onWholesaleRemarksTap() }
    }
}

@Composable
private fun SimplePriceRow(
    title: String,
    titleTip: String = "",
    tip: String,
    value: String,
    cursor: Boolean,
    canEdit: Boolean,
    showDivider: Boolean,
    showWholesaleBadge: Boolean = false,
    wholesalePublished: Boolean = false,
    onValueTap: () -> Unit,
    onReadonlyTap: () -> Unit,
) {
    // The fixed heights add up: 51dp Box plus 1dp divider row gives 52dp. Without a divider, the
    // last 1dp stays blank white.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(51.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable(
                        onClick = remember(canEdit, onValueTap, onReadonlyTap) {
                            { if (canEdit) onValueTap() else onReadonlyTap() }
                        },
                    )
                    .padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the title group all width left over after PriceValueField, which
                // keeps the value at the end. A long title is cut to one line with an ellipsis.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(RESEARCH_PRICE_TITLE_FONT_SIZE).sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // A whitespace-only titleTip counts as blank and is not shown.
                    if (!titleTip.isBlank()) {
                        Text(
                            text = titleTip,
                            modifier = Modifier.padding(start = 7.5.dp),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            lineHeight = getDisplayService().getFontSize(11f).sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                PriceValueField(
                    value = value,
                    cursor = cursor,
                )
            }
            // The badge sits in the Box over the row, centred across the full width, so it never
            // shifts the title or the value field.
            if (showWholesaleBadge) {
                if (wholesalePublished) {
                    GifResourceImage(
                        resId = R.drawable.wholesale_gif,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.unpublish),
                        contentDescription = null,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // This is drawn after the row, so it lies over the row's bottom edge. The Box is 51dp
            // and the row 50dp, so only 1dp of it is outside the row.
            Text(
                text = tip,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(RESEARCH_ONSALE_GIF_TEXT_SIZE).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        if (showDivider) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                )
            }
        }
    }
}

@Composable
private fun RemarksCard(
    value: String,
    placeholder: String,
    canEdit: Boolean,
    onValueTap: (() -> Boolean)? = null,
    onValueChange: (String) -> Unit,
    onReadonlyTap: () -> Unit
) {
    // Padding sits before clickable, so taps in the 15dp side margins and the 10dp bottom margin
    // reach neither callback. indication = null means a tap shows no ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // Editable cards forward the tap; read-only cards report it separately.
                if (canEdit) {
                    // With no onValueTap, a tap on an editable card does nothing, and the returned
                    // Boolean is not used here.
                    onValueTap?.invoke()
                } else {
                    onReadonlyTap()
                }
            }
    ) {
        // The field is always composed so a read-only card still shows its value; canEdit only
        // turns off editing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            enabled = canEdit,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13.0f).sp,
                lineHeight = getDisplayService().getFontSize(19.0f).sp
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Placeholder shown underneath while the value is blank
                    if (value.isBlank()) {
                        // Same font size and line height as the field's textStyle, so the
                        // placeholder lines up with typed text.
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13.0f).sp,
                            lineHeight = getDisplayService().getFontSize(19.0f).sp
                        )
                    }
                    // Drawn after the placeholder so the typed text and cursor sit on top of it in
                    // the Box.
                    innerTextField()
                }
            }
        )
    }
}

private fun priceTypeName(type: Int): String {
    // An unknown type shows "默认".
    return BillData.priceType.firstOrNull { it.value == type }?.label ?: "默认"
}

private fun priceTypeIcon(type: Int): String {
    return when {
        // A type of zero or less means no icon, and the result is an empty string.
        type > 0 ->
            "https://download.example/app/price/$type.png"

        else ->
            ""
    }
}
