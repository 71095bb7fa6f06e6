/*
 * Builds the price page's lazy list and connects its price card to the page state.
 * priceListContent adds the items, and priceCardItem reads current values from the shared
 * MutableState holders. It hands PriceContentCard remembered lambdas that, when invoked, forward
 * those same holders to picker, keyboard, permission and bill-setting functions. Because the
 * lambdas capture holders rather than values, each callback reads bill, priceConfig and the rest
 * at the moment it runs, so a write made by one callback is seen by the others and by the next
 * recomposition. toPriceBillData turns a BillDetail into the PriceBillData that the bill holder
 * carries.
 */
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

// Price page: declarations of another version (price list/card content with a PriceConfig, and a bill reader over price
// fields BillDetail does not hold) that nothing calls. Moved here unchanged from Price.kt, left out of the build.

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
        // bill.value is read while the list content is built, so switching carSystem between blank
        // and non-blank adds or removes this item. No item has a key, so the card and spacer then
        // move by one position.
        item {
            // The whole holder is passed, not the text, so the header reads bill.value inside its
            // own item and updates whenever the bill changes.
            carSystemHeader(bill)
        }
    }

    // 报价表单卡片
    item {
        // Every holder goes unchanged to this one item, which is the only place in the list where
        // keyboard, picker, quote and snapshot state are used.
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

/**
 * Reads six values during composition, so this item recomposes when bill, wholesaleData,
 * priceConfig or keyboardIndex changes. The eighteen callbacks that follow are remembered with
 * holders as keys, so they are rebuilt only when a holder object is replaced, not when its value
 * changes. Holders left out of a lambda's key list, such as keyboard or quoteData, stay as they
 * were captured when that lambda was created.
 */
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
                // Runs only when the card invokes the lambda, not during composition. All eleven
                // arguments are captured references, which the callee reads at call time.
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
                // Keyed exactly like the model type lambda, so the two are always replaced
                // together when priceConfig, priceTypeState, bill, billId or editState changes
                // identity.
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
                // Takes the same seven arguments, in the same order, as the first keyboard. Only
                // the called function differs, so what this keyboard edits is decided entirely
                // inside openSecondPriceKeyboard.
                openSecondPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, bill, billId) {
            {
                // quoteData and billSnapshot are both MutableState<*>, so swapping them here or in
                // any other call in this file would still compile. Every call keeps quoteData
                // before billSnapshot.
                openThirdPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, bill, billId) {
            {
                // Like keyboards one to three, it gets no pickerState or editState, so nothing
                // about the picker or edit mode reaches openFourthPriceKeyboard through this call.
                openFourthPriceKeyboard(priceConfig, bill, billId, quoteData, billSnapshot, keyboard, keyboardIndex)
            }
        },
        remember(priceConfig, editState, bill, billId) {
            {
                // pickerState is passed but is not a remember key. A replaced pickerState holder
                // therefore reaches this lambda only once priceConfig, editState, bill or billId
                // is also replaced.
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
                // Keys and argument list match the fifth keyboard exactly, so the two lambdas
                // differ only in which function they call.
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
                // The only lambda keyed on labelPicker, because it is the only one that passes the
                // controller on. keyboard and keyboardIndex go with it, as they do to the type
                // pickers.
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

/**
 * Lets the card hold a lambda with no parameters while openPriceType takes twelve. Every parameter
 * is forwarded in its declared order, followed by the flag.
 */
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

/**
 * Its parameters match openModelTypePicker in name and order. A parameter added to openPriceType
 * therefore has to be threaded through both wrappers and both lambdas in priceCardItem.
 */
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

/**
 * Its lambda is keyed only on priceConfig, while the setBillValue lambda beside it in the card's
 * arguments is keyed on bill and billId, so either can be rebuilt without the other.
 */
private fun canModifyAfterClose(
    keyboard: KeyboardCustomController,
    keyboardIndex: MutableState<Int>,
    priceConfig: MutableState<PriceConfig>,
): Boolean {
    // Keyboards close before the permission check, so they close even when the result is false.
    closePriceKeyboards(keyboard, keyboardIndex)
    // priceConfig is read here at call time, so a permission change made after the lambda was
    // created still counts.
    return checkModifyPermission(priceConfig)
}

/**
 * The value is stored exactly as given, without trimming. For example, passing "   " leaves
 * carSystem blank under isNotBlank, so once this copy becomes the bill's value the header item in
 * priceListContent disappears.
 */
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
    // Goes through the same closePriceKeyboards with the same holders as canModifyAfterClose, so
    // both guards leave the keyboard state alike before their checks.
    closePriceKeyboards(keyboard, keyboardIndex)
    return checkModifyPermission(priceConfig)
}

/**
 * Copies 25 fields by name, and only wholesaleDate is transformed, through normalizeWholesaleDate.
 * Any PriceBillData property not named here takes its constructor default.
 */
private fun BillDetail.toPriceBillData(): PriceBillData {
    // Named arguments make the order irrelevant. Because each name appears on both sides, renaming
    // a field in either type breaks compilation instead of shifting values into the wrong
    // property.
    return PriceBillData(
        billId = billId,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        carType = carType,
        truckType = truckType,
        carSystem = carSystem,
        priceType = priceType,
        hallPriceType = hallPriceType,
        externalBiddingPrice = externalBiddingPrice,
        hallPrice = hallPrice,
        staffMoney = staffMoney,
        staffPrice = staffPrice,
        staffSaleMoney = staffSaleMoney,
        floorPrice = floorPrice,
        colleaguePrice = colleaguePrice,
        wholesalePrice = wholesalePrice,
        wholesaleDate = normalizeWholesaleDate(wholesaleDate),
        staffRemarks = staffRemarks,
        storeRemarks = storeRemarks,
        colleagueRemarks = colleagueRemarks,
        wholesaleRemarks = wholesaleRemarks,
        maintenanceUrl = maintenanceUrl,
        claimSettlement = claimSettlement,
        batteryReport = batteryReport
    )
}
