/*
 * Runs a Compose page that reads a token from its params, loads the matching bid info, receives a
 * chosen bill and target through an event callback, and posts a floor-price offer. All screen
 * state lives in remembered holders inside CashbookCustomerApplyCarsApplyCarsPage; the load
 * effect, the bill callback and the submit handler all write to them, and ApplyCarsContent renders
 * a snapshot of them on each recomposition. The private helpers after it forward MutableState
 * holders to handler and loader functions, so those functions write results straight back into the
 * caller's state.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.Item
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.Divider
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemData
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemImage
import org.json.JSONArray
import org.json.JSONObject

// The other version of the apply-cars page (CashbookCustomerApplyCarsApplyCarsPage(params, onNext, onBack) with
// ApplyCarsContent, whose cards and ApplyCarsUiModel no file holds) and the bill-callback/loader/input pieces of a
// third one (they call handleBillCallback, loadApplyCarsData, setCode... that no file holds), moved out of ApplyCars.kt
// unchanged; nothing calls them.

@Composable
fun CashbookCustomerApplyCarsApplyCarsPage(
    params: Map<String, Any?> = emptyMap(),
    onNext: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {}
) {
    // rememberUpdatedState lets the once-only load effect and the long-lived handlers call the
    // latest onNext and onBack without restarting the effect when the caller passes new lambdas.
    val onNextState = rememberUpdatedState(onNext)
    val onBackState = rememberUpdatedState(onBack)
    var token by remember { mutableStateOf("") }
    var bookInfo by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var bill by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // The callback below and the render both fall back to this same default literal when a target
    // type comes in blank.
    var targetType by remember { mutableStateOf("账本") }
    // Zero means no target: the load fills it from bookId only while it is still zero or less, and
    // submit falls back to bookId for any value of zero or less.
    var targetId by remember { mutableLongStateOf(0L) }
    // Zero means no car: onCarClick ignores clicks, and submit falls back to bookInfo carId, then
    // refuses if that is also zero or less.
    var targetCarId by remember { mutableLongStateOf(0L) }
    var floorPrice by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Built once and kept across recompositions, so the DisposableEffect keyed on it registers a
    // single time and the bills page is sent the same id as both event and callbackId to reply on.
    val callbackId = remember { "apply_cars_${Uni.now()}" }
    val scope = rememberCoroutineScope()

    // Receives the bill and target chosen on the bills page.
    DisposableEffect(callbackId) {
        // Missing or non-map values become empty maps, so the bill and target are always replaced
        // together. The floor price is copied from the bill only while the user has typed none, so
        // a typed price is never overwritten by a later selection.
        val callback: (Any?) -> Unit = { value ->
            val map = asMap(value) ?: emptyMap()
            bill = asMap(map["bill"]) ?: emptyMap()
            val target = asMap(map["target"]) ?: emptyMap()
            targetType = asString(target["targetType"], "账本").trim().ifBlank { "账本" }
            targetId = asLong(target["targetId"])
            targetCarId = asLong(target["targetCarId"])
            if (floorPrice.isBlank()) {
                floorPrice = asString(bill["floorPrice"]).trim()
            }
        }
        // The same lambda instance goes to on and off, so disposal removes exactly this
        // registration.
        Uni.on(callbackId, callback)
        onDispose { Uni.off(callbackId, callback) }
    }

    // Keyed on Unit, so it runs once each time the page enters composition; nickname and phone are
    // taken from the user only if still blank.
    LaunchedEffect(Unit) {
        nickname = nickname.ifBlank { userService.user.nickname.trim() }
        phone = phone.ifBlank { userService.user.phone.trim() }

        // With no usable token, no request is made: a toast is shown and the page navigates back.
        val resolvedToken = resolveToken(params)
        if (resolvedToken.isBlank()) {
            Uni.showFailToast("页面参数异常")
            onBackState.value.invoke()
            return@LaunchedEffect
        }

        token = resolvedToken
        isLoading = true
        Uni.showLoading("加载中...")
        try {
            // The post runs on the IO dispatcher; the state writes after withContext run back in
            // the effect's context.
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "other/get/bids/info", mapOf(
                        "token" to resolvedToken
                    )
                )
            }
            // Only code 200 counts as success; any other code shows the server message or the
            // default failure text.
            if (responseCode(response) == 200) {
                val info = asMap(resolvePayload(response["data"])) ?: emptyMap()
                bookInfo = info
                // A non-blank token from the server replaces the one from params, and that token
                // is the one submit sends.
                val serverToken = asString(info["token"]).trim()
                if (serverToken.isNotBlank()) {
                    token = serverToken
                }
                // A targetId already set by the bill callback wins; bookId is used only when none
                // arrived before the load finished.
                if (targetId <= 0L) {
                    targetId = asLong(info["bookId"])
                }
                // Each branch hides the loading dialog itself, and isLoading is cleared in finally
                // so the full layout shows even after a failure.
                Uni.hideLoading()
            } else {
                Uni.hideLoading()
                Uni.showFailToast(responseMsg(response, "加载失败"))
            }
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            isLoading = false
        }
    }

    // The UI model is rebuilt from state on every recomposition. usedPhone prefers the typed phone
    // and falls back to bookInfo usedPhone, the same rule submit applies.
    ApplyCarsContent(
        viewModel = ApplyCarsUiModel(
            token = token,
            bookUserName = asString(bookInfo["bookUserName"], "老板").trim().ifBlank { "老板" },
            bookName = asString(bookInfo["bookName"]).trim(),
            bookAddress = asString(bookInfo["bookAddress"]).trim(),
            bookPhone = asString(bookInfo["bookPhone"]).trim(),
            usedPhone = phone.trim().ifBlank { asString(bookInfo["usedPhone"]).trim() },
            selectedBill = bill,
            targetType = targetType,
            targetId = targetId,
            targetCarId = targetCarId,
            shopId = asLong(bookInfo["shopId"]),
            shopUid = asLong(bookInfo["uid"]),
            shopUuid = asString(bookInfo["uuid"]).trim(),
            isLoading = isLoading,
            isSubmitting = isSubmitting,
            floorPrice = floorPrice,
            nickname = nickname,
            phone = phone
        ),
        onSelectCar = {
            Uni.hideKeyboard()
            onNextState.value.invoke(
                "pages/book/customer/bills/bills",
                mapOf(
                    "type" to "minishop",
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "targetType" to targetType,
                    "targetId" to targetId,
                    "targetCarId" to targetCarId
                )
            )
        },
        onCarClick = {
            Uni.hideKeyboard()
            if (targetCarId <= 0L) return@ApplyCarsContent
            onNextState.value.invoke(
                "pages/shop/stores/details/details", mapOf(
                    "shop" to mapOf(
                        "uinfo" to (asMap(bill["uinfo"]) ?: emptyMap<String, Any?>())
                    ),
                    "bill" to bill,
                    "isBids" to true
                )
            )
        },
        onPhoneChange = { phone = it },
        onNicknameChange = { nickname = it },
        onSubmit = {
            Uni.hideKeyboard()
            val normalizedToken = token.trim()
            val normalizedUsedPhone = phone.trim().ifBlank { asString(bookInfo["usedPhone"]).trim() }
            val floor = floorPrice.toIntOrNull() ?: -1
            val resolvedTargetId = targetId.takeIf { it > 0L } ?: asLong(bookInfo["bookId"])
            val resolvedTargetCarId = targetCarId.takeIf { it > 0L } ?: asLong(bookInfo["carId"])

            if (normalizedToken.isBlank()) {
                // Checks run in order: token, phone, then car. The first failure shows its toast
                // and returns before isSubmitting or the loading dialog is set, and targetId is
                // not checked.
                Uni.showFailToast("页面参数异常")
                return@ApplyCarsContent
            }
            if (normalizedUsedPhone.isBlank()) {
                Uni.showFailToast("请输入手机号")
                return@ApplyCarsContent
            }
            if (resolvedTargetCarId <= 0L) {
                Uni.showFailToast("请选择尾货车辆")
                return@ApplyCarsContent
            }

            isSubmitting = true
            Uni.showLoading("提交中...")
            scope.launch {
                // The floor sent is floorPrice.toIntOrNull() or -1, so "500" is sent as 500 while
                // "12.5" or an empty field is sent as -1.
                try {
                    // The request sends the resolved fallbacks for target and car, but targetType
                    // exactly as it stands in state.
                    val response = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            "customer/offer_car/save", mapOf(
                                "phone" to normalizedUsedPhone,
                                "token" to normalizedToken,
                                "floorPrice" to floor,
                                "targetType" to targetType,
                                "targetId" to resolvedTargetId,
                                "targetCarId" to resolvedTargetCarId
                            )
                        )
                    }
                    // Only the failure and exception branches clear isSubmitting; on success it
                    // stays set.
                    if (responseCode(response) == 200) {
                        Uni.hideLoading()
                        val payload = asMap(resolvePayload(response["data"]))
                        // The toast text comes from the payload's text field, then the response
                        // message, then the default literal.
                        Uni.showSuccessToast(
                            asString(payload?.get("text"), responseMsg(response, "留在状态（vip用户才可见哦"))
                        ) {
                            // The lambda given to showSuccessToast launches in the composition
                            // scope and clears the floor price after 1000 ms; leaving composition
                            // cancels it.
                            scope.launch {
                                delay(1000); floorPrice = ""
                            }
                        }
                    } else {
                        isSubmitting = false
                        Uni.showFailToast(responseMsg(response, "提底价失败"))
                    }
                } catch (_: Exception) {
                    isSubmitting = false
                    Uni.showFailToast("网络异常，请稍后再试")
                } finally {
                    // Runs on every path, so after a success hideLoading is called twice.
                    Uni.hideLoading()
                }
            }
        },
        onBack = {
            Uni.hideKeyboard()
            onBackState.value.invoke()
        },
        onFloorPriceChange = { floorPrice = it }
    )
}

/**
 * While loading, only the selection card with an empty bill and the submit card are drawn, 44 dp
 * apart; the header, contact and tips parts appear once loading ends.
 */
@Composable
private fun ApplyCarsContent(
    viewModel: ApplyCarsUiModel,
    onSelectCar: () -> Unit,
    onCarClick: () -> Unit,
    onPhoneChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onFloorPriceChange: (String) -> Unit
) {
    // Fills the screen with a light grey background behind the page header and its cards.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        Uni.PageHeader(title = "提底价", onBack = onBack) {
            if (viewModel.isLoading) {
                // An empty map is passed during loading, so any bill already chosen is not shown
                // until loading ends.
                ApplyCarsSelectionCard(selectedBill = emptyMap(), onSelect = onSelectCar)
                Spacer(modifier = Modifier.height(44.dp))
                ApplyCarsSubmitCard(viewModel = viewModel, onSubmit = onSubmit)
                return@PageHeader
            }
            ApplyCarsHeaderCard(viewModel = viewModel, onCarClick = onCarClick)
            ApplyCarsSelectionCard(selectedBill = viewModel.selectedBill, onSelect = onSelectCar)
            Spacer(modifier = Modifier.height(24.dp))
            ApplyCarsContactCard(
                viewModel = viewModel,
                onNicknameChange = onNicknameChange,
                onPhoneChange = onPhoneChange
            )
            Spacer(modifier = Modifier.height(24.dp))
            ApplyCarsSubmitCard(viewModel = viewModel, onSubmit = onSubmit)
            Spacer(modifier = Modifier.height(12.dp))
            ApplyCarsTips(tips = viewModel.tips)
        }
    }
}

/**
 * Registers the listener first, then handles any value returned by consumeSticky for the key, so a
 * value stored before binding and every later event both reach handleBillCallback with the same
 * six state holders.
 */
private fun DisposableEffectScope.bindBillCallback(
    key: String,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState,
    floorPrice: MutableState<String>
): DisposableEffectResult {
    val subscriptionId = EventUtil.on(key) { payload ->
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, payload)
    }
    val initialData = EventUtil.consumeSticky(key)
    if (initialData != null) {
        handleBillCallback(authInfo, billType, selectedCarId, draftCarId, floorPrice, initialData)
    }
    // Unsubscribes using the id returned by EventUtil.on, which removes this listener.
    return onDispose {
        EventUtil.off(key, subscriptionId)
    }
}

/**
 * Starts onApplyClick in the given scope, so its work is cancelled with that scope; it receives
 * the state holders themselves and writes results straight into them.
 */
private fun launchApplyClick(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    billId: MutableLongState,
    floorPrice: MutableState<String>,
    ownerName: MutableState<String>,
    phone: MutableState<String>,
    manualToken: MutableState<String>,
    authInfo: MutableState<Map<String, Any>>,
    billType: MutableState<String>,
    billInfo: MutableState<Map<String, Any>>,
    onSuccess: State<() -> Unit>
) {
    // launch returns at once; submitting state and the success callback are handled entirely
    // inside onApplyClick.
    scope.launch {
        onApplyClick(
            submitting,
            billId,
            floorPrice,
            ownerName,
            phone,
            manualToken,
            authInfo,
            billType,
            billInfo,
            onSuccess
        )
    }
}

/**
 * Passes its arguments to onSelectCarClick in the same order, adding no checks of its own.
 */
private fun selectCarItem(
    value: String,
    onCarClick: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>,
    selectedCarId: MutableLongState,
    draftCarId: MutableLongState
) {
    onSelectCarClick(value, onCarClick, detail, selectedCarId, draftCarId)
}

/**
 * Passes the draft car id, callback and detail holders to onCarClick unchanged.
 */
private fun onCarItemClick(
    draftCarId: MutableLongState,
    carCallback: State<(String, Map<String, Any>) -> Unit>,
    detail: MutableState<Map<String, Any>>
) {
    onCarClick(draftCarId, carCallback, detail)
}

/**
 * Whatever sanitizeDecimalInput returns is cut to its first six characters, so a result of
 * "1234.56" is stored as "1234.5".
 */
private fun onPriceInput(floorPrice: MutableState<String>, it: String) {
    floorPrice.value = sanitizeDecimalInput(it).take(6)
}

/**
 * The code is cut to six characters but not filtered, so letters pass through to setCode.
 */
private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    setCode(codeState, value.take(6))
}

// Keeps only the digits of the input, at most 11 of them.
private fun onPhoneChanged(phoneState: MutableState<String>, value: String) {
    // For example, "12 34-56ab" becomes "123456" before it reaches setPhone.
    setPhone(phoneState, value.filter { it.isDigit() }.take(11))
}

/**
 * Starts loadApplyCarsData in the given scope, passing every holder by name, so the loader writes
 * customer, qualification, operator, phone and code results straight into the caller's state.
 */
private fun launchLoad(
    scope: CoroutineScope,
    requestIdState: MutableState<Int>,
    initBusyState: MutableLongState,
    submitBusyState: MutableState<Boolean>,
    customerState: MutableState<Map<String, Any?>>,
    qualificationState: MutableState<List<Map<String, Any?>>>,
    operatorState: MutableState<List<Map<String, Any?>>>,
    bookingOperatorState: MutableState<String>,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    errorState: State<String>
) {
    // Each call starts a separate coroutine; the requestIdState holder is passed so the loader can
    // tell its runs apart.
    scope.launch {
        loadApplyCarsData(
            requestIdState = requestIdState,
            initBusyState = initBusyState,
            submitBusyState = submitBusyState,
            customerState = customerState,
            qualificationState = qualificationState,
            operatorState = operatorState,
            bookingOperatorState = bookingOperatorState,
            phoneState = phoneState,
            codeState = codeState,
            errorState = errorState
        )
    }
}

