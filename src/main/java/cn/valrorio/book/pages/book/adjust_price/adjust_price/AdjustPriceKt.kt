/*
 * Supports the adjust-price page: it holds a header action button, the handlers that navigate
 * away, the save flow, the effect bodies that bring in data from other pages, and loose converters
 * for route and JSON values. Each handler first closes the custom price keyboard and clears focus,
 * then saves the scroll and form state under the return key before it calls the navigator, so the
 * page can restore itself on return. Saving goes from validation to a confirm modal to an HTTP
 * post, and a shared saving flag blocks a second submit while one is running. The effect bodies
 * subscribe to lifecycle, the event bus and the return bridge, and they fold car, cost and sale
 * payloads into the shared form state. The converters accept numbers, strings, JSON values or
 * maps, and they fall back to defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.KeyboardAwareScrollColumn
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.PageReturnStateStore
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.CostRow
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleRow
import org.json.JSONArray
import org.json.JSONObject

private const val CARS_ROUTE = "pages/book/adjust_price/cars/cars"
private const val COST_ROUTE = "pages/book/car/cost/cost"
private const val CUSTOM_KEYBOARD_MAX_LENGTH = 12
private const val PERMISSION_ROUTE = "pages/book/adjust-price/permission/permission"
private const val PRESS_KEY_CARS = "adjust_price_cars"
private const val PRESS_KEY_COST = "adjust_price_cost"
private const val PRESS_KEY_SALE = "adjust_price_sale"
private const val RECORD_ROUTE = "pages/book/adjust-price/records/records/records"
private const val SALE_ROUTE = "pages/book/car/sale/sale"

private val logger = Logger("AdjustPricePage")

@Composable
internal fun AdjustPriceNavAction(
    text: String,
    position: PressPosition = PressPosition.Normal,
    edgeContentInset: Int = 0,
    onClick: () -> Unit
) {
    // The click body runs in a coroutine launched on this scope, and pressed is cleared only after
    // onClick returns, so taps that arrive before then are dropped.
    val scope = rememberCoroutineScope()
    // Set to true on each accepted tap. It paints the pressed colour behind the button for a short
    // flash.
    var tapFeedback by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    // At the Right position the right-hand corners are square and the right side is left out of
    // the tight sides, so the button sits flush with that edge.
    val shape = when (position) {
        PressPosition.Right -> RoundedCornerShape(
            topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp
        )
        else -> RoundedCornerShape(3.dp)
    }
    val sides = when (position) {
        PressPosition.Right -> setOf(PressSide.Left, PressSide.Top, PressSide.Bottom)
        else -> setOf(PressSide.Left, PressSide.Top, PressSide.Right, PressSide.Bottom)
    }

    // Keyed on tapFeedback, so each change to true restarts the effect: it waits 100 ms and then
    // clears the flag. The relaunch that follows when the flag turns false does nothing.
    LaunchedEffect(tapFeedback) {
        if (tapFeedback) {
            delay(100)
            tapFeedback = false
        }
    }
    Box(
        modifier = Modifier
            .height(44.dp)
            .background(
                color = if (tapFeedback) {
                    colorResource(id = R.color.color_pressed)
                } else {
                    Color.Transparent
                },
                shape = shape
            )
            .pressEffectClickable(
                position = position,
                tightSides = sides,
                edgeContentInset = edgeContentInset.dp
            ) {
                // Ignore taps while a previous click is still being handled
                if (pressed) {
                    return@pressEffectClickable
                }
                pressed = true
                tapFeedback = true
                scope.launch {
                    onClick()
                    pressed = false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}


internal fun adjustPriceOpenRecord(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    returnStateKey: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    // Closing the input first keeps the custom keyboard from staying open over the next page. The
    // saved state then lets the page restore its scroll and form when the user comes back.
    closePriceInput(controller, manager, priceInputState)
    saveReturnState(returnStateKey, scrollState, formState)
    // The type argument is 0 for a book and 1 for a shop, and the records page receives it with
    // the route.
    navigator.value(
        "pages/book/adjust-price/records/records/records",
        mapOf("type" to if (state.isBook) 0 else 1),
    )
}

internal fun adjustPriceOpenPermission(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    bookState: MutableState<Book?>,
    shopState: MutableState<Shop?>,
    returnStateKey: String,
    scrollState: ScrollState,
    formState: MutableState<AdjustPriceFormState>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    closePriceInput(controller, manager, priceInputState)
    // A book passes if its bookRole equals the listed role name or its managerRole is true. A shop
    // passes if storeRole is one of the two listed names. A book or shop that is still null fails
    // both checks.
    val hasPermission = if (state.isBook) {
        bookState.value?.bookRole == "管理员" || bookState.value?.managerRole == true
    } else {
        shopState.value?.storeRole == "管理员" || shopState.value?.storeRole == "管理者"
    }
    // When permission is denied the function returns before saving state, so no return state is
    // written.
    if (!hasPermission) {
        Uni.showToast("您暂无操作权限")
        return
    }
    saveReturnState(returnStateKey, scrollState, formState)
    navigator.value(
        "pages/book/adjust-price/permission/permission",
        mapOf("type" to if (state.isBook) 0 else 1),
    )
}

private fun adjustPriceSubmitSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: AdjustPriceRouteState,
    currentBook: MutableState<Book?>,
    form: MutableState<AdjustPriceFormState>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    // Re-entry guard: while a submit is running, further calls are ignored.
    if (saving.value) {
        return
    }
    // A missing user is detected before the saving flag or the loading indicator are touched, so
    // nothing needs undoing.
    val userId = userService.user.userId
    if (userId <= 0L) {
        Uni.showFailToast("用户信息获取失败")
        return
    }

    // The flag is set before launch, so a second call made before the coroutine starts is still
    // rejected.
    saving.value = true
    Uni.showLoading("正在调价...")
    scope.launch {
        try {
            val url = if (routeState.isBook) "adjustPrice/book" else "adjustPrice/shop"
            val body = when {
                routeState.isBook -> {
                    // The id of the book loaded on the page wins, and the global bookService id is
                    // the fallback.
                    val bookId = currentBook.value?.bookId ?: bookService.bookId
                    if (bookId <= 0L) {
                        Uni.hideLoading()
                        Uni.showFailToast("账本信息获取失败")
                        saving.value = false
                        return@launch
                    }
                    // Map addition lets the user and book ids replace any keys of the same name in
                    // the form's request map.
                    form.value.toRequestMap() + mapOf(
                        "userId" to userId,
                        "bookId" to bookId,
                    )
                }

                else -> {
                    // The shop's Int id is widened to Long, and orZero falls back to the route's
                    // storeId when the id is null or not positive. For example, a storeId of 0
                    // with a route id of 15 gives 15.
                    val storeId = currentShop.value?.storeId?.toLong().orZero(routeState.storeId)
                    if (storeId <= 0L) {
                        Uni.hideLoading()
                        Uni.showFailToast("店铺信息获取失败")
                        saving.value = false
                        return@launch
                    }
                    form.value.toRequestMap() + mapOf(
                        "userId" to userId,
                        "storeId" to storeId,
                    )
                }
            }
            val response = httpManager.post<Map<String, Any?>>(url, body)
            val code = response.responseCode()
            // Shop adjustments also treat response code 600 as success, while book adjustments
            // accept only 200.
            val success = if (routeState.isBook) code == 200 else code == 200 || code == 600
            Uni.hideLoading()
            if (success) {
                Uni.showModal(
                    title = "提示",
                    content = "调价成功",
                    showCancel = false,
                    confirmText = "确定",
                    success = { modal ->
                        if (modal.confirm) {
                            // latestOnBack.value is read when the user confirms, so the newest
                            // back handler runs, even if the page recomposed while the request was
                            // in flight.
                            scope.launch {
                                latestOnBack.value()
                            }
                        }
                    },
                )
            } else {
                Uni.showFailToast(response.responseMessage("调价失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[AdjustPricePage] submitSave failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every path, including the early return@launch exits, so the guard is always
            // released.
            saving.value = false
        }
    }
}

private fun adjustPriceOpenSaveConfirmModal(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: AdjustPriceRouteState,
    currentBook: MutableState<Book?>,
    form: MutableState<AdjustPriceFormState>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    // The submit starts only when the user confirms. Cancelling leaves the form untouched and the
    // saving flag unset.
    Uni.showModal(
        title = "提示",
        content = "确定批量调价吗？",
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            if (result.confirm) {
                adjustPriceSubmitSave(
                    scope,
                    saving,
                    routeState,
                    currentBook,
                    form,
                    currentShop,
                    returnStateKey,
                    latestOnBack,
                )
            }
        },
    )
}

internal fun adjustPriceOnSave(
    state: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    priceInputState: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    currentBook: MutableState<Book?>,
    currentShop: MutableState<Shop?>,
    returnStateKey: String,
    latestOnBack: State<() -> Unit>,
) {
    // The check order matters: an empty car selection is reported before missing prices. For
    // example, a form with no ids and no prices shows only the vehicle prompt.
    closePriceInput(controller, manager, priceInputState)
    when {
        formState.value.ids.isEmpty() -> Uni.showToast("请选择车辆")
        !formState.value.canSave(state.isBook) -> Uni.showToast("请填写价格")
        else -> adjustPriceOpenSaveConfirmModal(scope, saving, state, currentBook, formState, currentShop, returnStateKey, latestOnBack)
    }
}

/**
 * Takes any cost and sale results stored under this page's notifyId and merges them into the form.
 */
private fun consumePendingCostSalePayloads(notifyId: String, formState: MutableState<AdjustPriceFormState>) {
    AdjustPriceReturnEventBridge.consume(notifyId, "adjust-price.cost")?.let { handleCostPayload(formState, it) }
    AdjustPriceReturnEventBridge.consume(notifyId, "adjust-price.sale")?.let { handleSalePayload(formState, it) }
}

internal fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    notifyId: String,
    formState: MutableState<AdjustPriceFormState>,
): DisposableEffectResult {
    // Pending cost and sale results are read each time the page resumes, which covers a return
    // from the cost or sale page.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) consumePendingCostSalePayloads(notifyId, formState)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Also reads them at once when the effect starts while the page is already resumed.
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        consumePendingCostSalePayloads(notifyId, formState)
    }
    // The observer is removed when the effect leaves composition, so a disposed page no longer
    // receives resume events.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

internal fun DisposableEffectScope.routeEventEffect(
    formState: MutableState<AdjustPriceFormState>,
    requestId: MutableLongState,
    pendingRoute: MutableState<String>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    pageState: MutableState<Int>,
): DisposableEffectResult {
    // Car selections posted while the page is composed are merged into the form.
    val carSubscription = EventUtil.on("adjust-price.cars") { payload ->
        handleCarsPayload(formState, payload)
    }
    // Clear the pending route once the transition it requested has finished.
    val routeSubscription = EventUtil.on("main.routeTransition.finished") { payload ->
        val map = payload.asMap()
        // A missing or unparsable request id reads as 0, and 0 is never accepted as a match. Only
        // the transition this page started clears its pending route, so transitions finishing
        // elsewhere are ignored.
        val finishedRequestId = map?.get("__routeTransitionRequestId").asLong()
        if (finishedRequestId != 0L && finishedRequestId == requestId.longValue) {
            pendingRoute.value = ""
            requestId.longValue = 0L
        }
    }
    // Picks up a cars payload that was posted as sticky before this subscription existed.
    EventUtil.consumeSticky("adjust-price.cars")?.let { handleCarsPayload(formState, it) }
    // On dispose, both subscriptions are dropped and the keyboard, focus, page state and pending
    // route are reset, so none of them carries into the next composition.
    return onDispose {
        EventUtil.off(carSubscription)
        EventUtil.off(routeSubscription)
        keyboardController.close()
        focusManager.clearFocus()
        pageState.value = 0
        pendingRoute.value = ""
        requestId.longValue = 0L
    }
}

internal fun pageBackAction(
    pageState: MutableState<Int>,
    keyboardController: KeyboardCustomController,
    focusManager: FocusManager,
    notifyId: String,
    backState: State<() -> Unit>,
) {
    // All back handling goes through handleBack with the same keyboard, focus and notifyId state.
    handleBack(pageState, keyboardController, focusManager, notifyId, backState)
}

/**
 * Builds a per-row input id, for example "price".inputId(2) gives "price_2".
 */
private fun String.inputId(index: Int): String = "${this}_$index"

internal fun sanitizePriceInput(raw: String, inputType: Int, precision: Int): String {
    // All whitespace is removed before any check, so " 1 2" is treated as "12".
    var clean = raw.replace("\\s".toRegex(), "")
    if (clean.isEmpty()) return ""

    val dotIndex = clean.indexOf('.')
    // When the text has more fraction digits than precision allows, a toast is shown and one
    // trailing character is dropped. For example, "1.234" at precision 2 becomes "1.23".
    if (dotIndex >= 0 && clean.length - dotIndex - 1 > precision) {
        Uni.showToast("最多精确到小数点后${precision}位数")
        clean = clean.dropLast(1)
    }

    // Text that does not parse as a number, such as ".", skips both range checks and is returned
    // as it is.
    val number = clean.toDoubleOrNull()
    // Yuan inputs are capped at 999.99 and other inputs at 100. Input over the cap loses its last
    // character, for example "1000" becomes "100".
    if (isYuanType(inputType)) {
        if (number != null && number > 999.99) {
            Uni.showToast("金额太大啦，以万元为单位")
            return clean.dropLast(1)
        }
    } else if (number != null && number > 100.0) {
        Uni.showToast("已超过百分比最大值100%")
        return clean.dropLast(1)
    }
    return clean
}

internal fun Map<String, Any?>.toRouteState(): AdjustPriceRouteState {
    val payload = routeSource()
    // isBook defaults to true when absent or unreadable. storeId falls back to routeStoreId, and
    // to 0 when neither key can be read.
    return AdjustPriceRouteState(
        isBook = payload["isBook"].asBoolean(true),
        storeId = (payload["storeId"] ?: payload["routeStoreId"]).asLong()
    )
}

// Route arguments may be nested under one of several wrapper keys; fall back to the map itself.
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    return this["param"].asMap() ?: this["params"].asMap() ?: this["rawParam"].asMap()
    ?: this["data"].asMap() ?: this["pageParams"].asMap() ?: this
}

internal fun List<Any?>.toAdjustPriceRouteIds(): List<Long> {
    // Inputs are flattened in order, and distinct keeps the first occurrence of each id. For
    // example, [3, "4,3", {"id": 5}] gives [3, 4, 5].
    return flatMap { it.toAdjustPriceIdList() }
        .distinct()
}

private fun Any?.toAdjustPriceIdList(): List<Long> {
    // Numbers are truncated by toLong, so 2.9 gives 2. JSON arrays are read element by element,
    // and an object or map yields at most one id.
    return when (this) {
        is Number -> listOf(toLong())
        is String -> parseAdjustPriceIdString(this)
        is JSONArray -> (0 until length()).flatMap { opt(it).toAdjustPriceIdList() }
        is JSONObject -> listOfNotNull(idFromRouteMap(toMapValue()))
        is Map<*, *> -> listOfNotNull(
            idFromRouteMap(entries.mapNotNull { (key, value) -> key?.toString()?.let { it to value } }.toMap())
        )
        else -> emptyList()
    }
}

// Takes the first id found under the known id keys, in priority order.
private fun idFromRouteMap(row: Map<String, Any?>): Long? {
    // The value under each key is itself parsed, so {"id": "7,8", "carId": 9} gives 7, because id
    // comes before carId and 7 is the first id in its string.
    return listOf("billId", "sbId", "id", "carId").firstNotNullOfOrNull { key ->
        row[key].toAdjustPriceIdList().firstOrNull()
    }
}

// Accepts a JSON array, a JSON object or a comma separated list of ids.
private fun parseAdjustPriceIdString(value: String): List<Long> {
    val text = value.trim()
    if (text.isBlank()) return emptyList()
    if (text.startsWith("[") && text.endsWith("]")) {
        // Malformed JSON gives an empty list instead of an exception.
        return runCatching { JSONArray(text).toAdjustPriceIdList() }.getOrDefault(emptyList())
    }
    if (text.startsWith("{") && text.endsWith("}")) {
        return runCatching { JSONObject(text).toAdjustPriceIdList() }.getOrDefault(emptyList())
    }
    // Parts that do not parse are dropped, so "1, x, 3" gives [1, 3].
    return text.split(",").mapNotNull { it.trim().toLongOrNull() }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Numbers are truncated before the zero test, so 0.5 is false and 2.5 is true. String matching
    // is case-insensitive, and unknown words give the default.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes" -> true
            "0", "false", "n", "no" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

/**
 * A decimal string such as "3.5" does not parse as an Int and returns the default. Non-Int numbers
 * are converted with toInt.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Same rules as asInt, but with Long: "12" gives 12, and "x" gives the default.
    return when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    // Both Kotlin null and JSONObject.NULL give the default. Any other value is turned into text
    // with toString.
    return this?.takeIf { it != JSONObject.NULL }?.toString() ?: defaultValue
}

internal fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are turned into strings, null keys are dropped, and values are normalised with
    // toJsonValue. Types not matched here give null.
    return when (this) {
        is Map<*, *> -> entries
            .mapNotNull { (key, value) -> key?.toString()?.let { it to value.toJsonValue() } }
            .toMap()

        is JSONObject -> toMapValue()
        is String -> toRouteMap()
        else -> null
    }
}

internal fun Any?.asListValue(): List<Any?> {
    // Types not matched here give an empty list rather than null.
    return when (this) {
        is JSONArray -> toListValue()
        is List<*> -> map { it.toJsonValue() }
        is String -> toRouteArray()
        else -> emptyList()
    }
}

internal fun Any?.toJsonValue(): Any? {
    // Recursively turns org.json containers into Kotlin maps and lists and JSONObject.NULL into
    // null. Other values pass through unchanged.
    return when {
        this == null || this == JSONObject.NULL -> null
        this is JSONObject -> toMapValue()

        this is JSONArray -> toListValue()
        this is Map<*, *> -> mapNotNull { (key, value) ->
            key?.toString()?.let { it to value.toJsonValue() }
        }.toMap()
        this is List<*> -> map { it.toJsonValue() }
        else -> this
    }
}

internal fun Any?.toRequestValue(): Any? {
    // Builds the value sent in the save request. Cost rows send only their name and the name of
    // allMoney, while sale rows also send allMoney's value. Nested containers are converted
    // recursively.
    return when {
        this == null || this == JSONObject.NULL -> null
        this is CostRow -> mapOf(
            "name" to name, "allMoney" to mapOf("name" to allMoney.name)
        )
        this is SaleRow -> mapOf(
            "name" to name,
            "allMoney" to mapOf("name" to allMoney.name, "value" to allMoney.value)
        )
        this is JSONObject -> toMapValue().mapValues { (_, value) ->
            value.toRequestValue()
        }
        this is JSONArray -> toListValue().map { value ->
            value.toRequestValue()
        }
        this is Map<*, *> -> mapNotNull { (key, value) ->
            key?.toString()?.let { it to value.toRequestValue() }
        }.toMap()
        this is List<*> -> map { value ->
            value.toRequestValue()
        }
        else -> this
    }
}

// Non-positive values count as missing.
internal fun Long?.orZero(fallback: Long): Long {
    // For example, null.orZero(5) and (-1L).orZero(5) both give 5, while 3L.orZero(5) gives 3.
    return this?.takeIf { it > 0L } ?: fallback
}
