package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

private val logger = Logger("AdjustPricePage")

/**
 * Indexes 1 to 7 map to price1 to price7; any other index writes the current state back unchanged.
 */
private fun setPrice(state: MutableState<AdjustPriceFormState>, i: Int, value: String) {
    when (i) {
        1 -> setFormState(state, currentFormState(state).copy(price1 = value))
        2 -> setFormState(state, currentFormState(state).copy(price2 = value))
        3 -> setFormState(state, currentFormState(state).copy(price3 = value))
        4 -> setFormState(state, currentFormState(state).copy(price4 = value))
        5 -> setFormState(state, currentFormState(state).copy(price5 = value))
        6 -> setFormState(state, currentFormState(state).copy(price6 = value))
        7 -> setFormState(state, currentFormState(state).copy(price7 = value))
        else -> setFormState(state, currentFormState(state))
    }
}

private fun changePriceType(state: MutableState<AdjustPriceFormState>, i: Int) {
    // The type is read from the form each time, so repeated taps keep toggling from the latest
    // value.
    val nextType = switchType(getPriceType(state, i))
    setPriceType(state, i, nextType)
    showPriceTip(nextType, isTypeToggle = true)
}

private fun changePriceUnit(state: MutableState<AdjustPriceFormState>, i: Int) {
    val nextType = switchUnit(getPriceType(state, i))
    setPriceType(state, i, nextType)
    showPriceTip(nextType, isTypeToggle = false)
}

private fun changePriceInput(state: MutableState<AdjustPriceFormState>, i: Int, value: String) {
    // The sanitizer uses the type in effect at call time, so a toggle made while the keyboard is
    // open applies to the next keystroke.
    setPrice(state, i, sanitizePriceInput(value, getPriceType(state, i), getPriceSuffix(i)))
}

private fun openPriceInput(
    manager: FocusManager,
    controller: KeyboardCustomController,
    openIndex: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    i: Int
) {
    // The open index is recorded first because the confirm and clear callbacks compare against it.
    setOpenPriceIndex(openIndex, i)
    // Focus is cleared and the system keyboard hidden so it does not overlap the custom keyboard.
    manager.clearFocus()
    Uni.hideKeyboard()
    val initialType = getPriceType(formState, i)
    val suffix = getPriceSuffix(i)
    controller.open(
        KeyboardCustomOptions(
            panelType = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            initialValue = getPrice(formState, i),
            maxLength = 12,
            enterText = "确定",
            title = getPriceTip(i),
            // Yuan-based prices are entered in units of ten thousand yuan, the others as percentages
            unit = if (isYuanType(initialType)) "万元" else "%",
            allowNegative = false,
            allowDecimal = true,
            autoConfirm = false,
            suffix = suffix,
            printInput = { value ->
                sanitizePriceInput(value, getPriceType(formState, i), getPriceSuffix(i)).also {
                    // The type and suffix are looked up again on every keystroke rather than
                    // captured at open time, although the unit label is fixed when the keyboard
                    // opens.
                    setPrice(formState, i, it)
                }
            },
            onChange = { value ->
                changePriceInput(formState, i, value)
            },
            onConfirm = { value ->
                changePriceInput(formState, i, value)
                if (openPriceIndex(openIndex) == i) {
                    // The index is reset only if this field is still the open one, so a field
                    // opened later is not closed by a stale callback.
                    setOpenPriceIndex(openIndex, 0)
                }
            },
            onClear = { value ->
                changePriceInput(formState, i, value)
                if (openPriceIndex(openIndex) == i) {
                    setOpenPriceIndex(openIndex, 0)
                }
            }
        )
    )
}

private fun handleCostPayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    // The payload may be a map holding "costList" or the list itself; a map without that key is
    // passed on whole.
    setFormState(state, currentFormState(state).copy(costList = (map?.get("costList") ?: payload).asListValue()))
}

private fun handleSalePayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    // The payload may be a map holding "saleList" or the list itself; a map without that key is
    // passed on whole.
    setFormState(state, currentFormState(state).copy(saleList = (map?.get("saleList") ?: payload).asListValue()))
}

private fun handleCarsPayload(state: MutableState<AdjustPriceFormState>, payload: Any?) {
    val map = payload.asMap()
    // A payload that is not a map is taken as the id list itself
    if (map == null) {
        setFormState(state, currentFormState(state).copy(ids = payload.asListValue()))
        return
    }
    val hasStockFlag = map.containsKey("isStock") || map.containsKey("stock")
    val nextStock = when {
        // "isStock" wins over "stock"; a value that cannot be read as a boolean keeps the current
        // stock flag.
        map.containsKey("isStock") -> map["isStock"].asBoolean(currentFormState(state).stock)
        map.containsKey("stock") -> map["stock"].asBoolean(currentFormState(state).stock)
        else -> currentFormState(state).stock
    }
    // The first non-null of "ids", "carIds" and "list" is used; a key holding null counts as
    // absent.
    val nextIds = map["ids"] ?: map["carIds"] ?: map["list"]
    // With none of the id keys present, the existing ids are kept.
    val normalizedIds = nextIds?.asListValue() ?: currentFormState(state).ids
    setFormState(
        state,
        currentFormState(state).copy(
            stock = if (hasStockFlag) nextStock else currentFormState(state).stock,
            ids = normalizedIds
        )
    )
}

private fun openCost(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    bookState: MutableState<Book>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    // Each child page first closes any open price keyboard so it does not stay up over the next
    // page.
    closePriceInput(controller, manager, openIndex)
    // The book in state is preferred; the service is the fallback when the state holds none.
    val currentBook = currentBook(bookState) ?: bookService.getBook()
    val bookId = currentBook?.bookId ?: bookService.getBookId()
    // A book id of zero or less stops navigation with a toast.
    if (bookId <= 0L) {
        Uni.showFailToast("账本信息获取失败")
        return
    }
    navigatePressedChild(
        scope = scope,
        pressedLong = pressedLong,
        tag = tag,
        scroll = scroll,
        formState = formState,
        label = label,
        listener = listener,
        routeKey = "adjust_price_cost",
        route = "pages/book/car/cost/cost",
        params = mapOf(
            "mode" to if (currentFormState(formState).costList.isNotEmpty()) "edit" else "add",
            "title" to "记一笔成本",
            "bookId" to bookId,
            "bookRole" to currentBook?.bookRole.orEmpty(),
            "managerRole" to (currentBook?.managerRole == true),
            "bookDetails" to false,
            "overviewAuth" to true,
            "costList" to currentFormState(formState).costList.map { item -> item.toRequestValue() },
            "event" to "adjust-price.cost",
            "adjustPriceEvent" to "adjust-price.cost",
            "fromAdjustPrice" to true,
            "isBook" to routeState.isBook
        ),
        event = "adjust-price.cost"
    )
}

private fun openSale(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    closePriceInput(controller, manager, openIndex)
    navigatePressedChild(
        scope = scope,
        pressedLong = pressedLong,
        tag = tag,
        scroll = scroll,
        formState = formState,
        label = label,
        listener = listener,
        routeKey = "adjust_price_sale",
        route = "pages/book/car/sale/sale",
        params = mapOf(
            "mode" to if (currentFormState(formState).saleList.isNotEmpty()) "edit" else "add",
            "title" to "记一笔收入",
            "saleList" to currentFormState(formState).saleList.map { item -> item.toRequestValue() },
            "event" to "adjust-price.sale",
            "adjustPriceEvent" to "adjust-price.sale",
            "fromAdjustPrice" to true,
            "isBook" to routeState.isBook
        ),
        event = "adjust-price.sale"
    )
}

private fun openCars(
    routeState: AdjustPriceRouteState,
    controller: KeyboardCustomController,
    manager: FocusManager,
    openIndex: MutableState<Int>,
    shopState: MutableState<Shop>,
    formState: MutableState<AdjustPriceFormState>,
    scope: CoroutineScope,
    pressedLong: MutableLongState,
    tag: String,
    scroll: ScrollState,
    label: MutableState<String>,
    listener: State<(String, Map<String, Any?>) -> Unit>
) {
    closePriceInput(controller, manager, openIndex)
    // Book mode always sends store id 0 and skips the shop check; shop mode falls back to the
    // route's store id.
    val storeId = if (routeState.isBook) 0L else currentShop(shopState)?.storeId.orZero(routeState.storeId)
    if (!routeState.isBook && storeId <= 0L) {
        Uni.showFailToast("店铺信息获取失败")
        return
    }
    // Navigation failures are logged and shown as a toast instead of propagating to the caller.
    runCatching {
        navigatePressedChild(
            scope = scope,
            pressedLong = pressedLong,
            tag = tag,
            scroll = scroll,
            formState = formState,
            label = label,
            listener = listener,
            routeKey = "adjust_price_cars",
            route = "pages/book/adjust_price/cars/cars",
            params = mapOf(
                "isBook" to routeState.isBook,
                "isStock" to currentFormState(formState).stock,
                "ids" to currentFormState(formState).ids.toAdjustPriceRouteIds(),
                "event" to "adjust-price.cars",
                "storeId" to storeId
            )
        )
    }.onFailure { throwable ->
        logger.error("[AdjustPricePage] open cars page failed", throwable.message.orEmpty())
        Uni.showFailToast("打开页面失败")
    }
}
