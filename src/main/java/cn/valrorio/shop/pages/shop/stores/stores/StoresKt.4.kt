package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope

/**
 * A blank or missing portrait leaves the current input untouched rather than clearing it.
 */
internal fun copyStorePortrait(shopState: MutableState<Shop>, portraitState: MutableState<String>) {
    val text = shopValue(shopState)?.storePortrait.orEmpty()
    if (text.isNotBlank()) setInputText(portraitState, text)
}

/**
 * A blank WeChat value opens the phone dialog instead, so the user still has a way to reach the
 * shop; otherwise the value is filled into wxTextState.
 */
internal fun checkWxContact(shopState: MutableState<Shop>, phoneDialogState: MutableState<Boolean>, wxTextState: MutableState<String>) {
    val wx = shopValue(shopState).wxText()
    if (wx.isBlank()) setPhoneDialogVisible(phoneDialogState, true) else setInputText(wxTextState, wx)
}

internal fun callPhoneContact(shopState: MutableState<Shop>) {
    val phone = shopValue(shopState).phoneText()
    // A blank number shows a toast instead of starting a call with an empty number.
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun callMarketPhone(shopState: MutableState<Shop>) {
    // Uses the market phone, not phoneText(); a missing shop or value reads as empty and shows the
    // toast.
    val phone = shopValue(shopState)?.marketPhone.orEmpty()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun selectPreviewTabAction(cacheKey: String, tabState: MutableIntState, index: Int) = selectPreviewTab(cacheKey, tabState, index)

internal fun setSearchTextFromInput(searchState: MutableState<String>, text: String) = setSearchText(searchState, text)

/**
 * The trimmed text goes only into a copy of the current query, so searchState keeps whatever the
 * user typed and queryState is not changed here before reloadCars runs.
 */
internal fun reloadWithTrimmedSearch(
    queryState: MutableState<ShopCarQueryParams>,
    searchState: MutableState<String>,
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState
) {
    // Reload with the trimmed search text as the query key
    reloadCars(
        cacheKey,
        source,
        scope,
        queryState,
        searchState,
        carsState,
        loadingState,
        refreshState,
        emptyState,
        pageState,
        listState,
        scrollState,
        keepScroll,
        moreState,
        noMoreState,
        pageTotalState,
        pageNumState,
        lastPageState,
        resetQueryState,
        carQueryParamsValue(queryState).copy(key = searchTextValue(searchState).trim())
    )
}

internal fun resetQueryAndReloadAction(
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    queryState: MutableState<ShopCarQueryParams>,
    searchState: MutableState<String>,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState
) = resetQueryAndReload(cacheKey, source, scope, queryState, searchState, carsState, loadingState, refreshState, emptyState, pageState, listState, scrollState, keepScroll, moreState, noMoreState, pageTotalState, pageNumState, lastPageState, resetQueryState)

internal fun removeSelectedItemAction(
    selectedCars: List<ShopCar>,
    queryState: MutableState<ShopCarQueryParams>,
    cacheKey: String,
    source: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    searchState: MutableState<String>,
    carsState: MutableState<List<ShopCar>>,
    loadingState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    pageState: MutableIntState,
    listState: LazyListState,
    scrollState: ScrollState,
    keepScroll: Boolean,
    moreState: MutableState<Boolean>,
    noMoreState: MutableState<Boolean>,
    pageTotalState: MutableIntState,
    pageNumState: MutableIntState,
    lastPageState: MutableIntState,
    resetQueryState: MutableIntState,
    selectedIndex: Int
) = removeSelectedItem(selectedCars, queryState, cacheKey, source, scope, searchState, carsState, loadingState, refreshState, emptyState, pageState, listState, scrollState, keepScroll, moreState, noMoreState, pageTotalState, pageNumState, lastPageState, resetQueryState, selectedIndex)

internal fun openBrandPickerAction(
    scope: CoroutineScope,
    storeState: MutableState<StoreCondition>,
    queryState: MutableState<ShopCarQueryParams>,
    brandState: MutableState<String>,
    selectionState: MutableIntState,
    navigate: (String, Map<String, Any>) -> Unit,
    pageState: MutableState<ShopCarBrandSelection>
) = openBrandPicker(scope, storeState, queryState, brandState, selectionState, navigate, pageState)

internal fun openCarportSelector(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>) {
    Uni.hideKeyboard()
    // If this list is empty, no selector opens, although the keyboard has already been hidden.
    val list = storeConditionValue(storeState).carport.withAllOption()
    // The event name tells the receiving handler that the pick is for the carport field.
    if (list.isNotEmpty()) navigate("pages/book/common/search_selector/search_selector", mapOf("title" to "选择车辆", "list" to list, "value" to carQueryParamsValue(queryState).carport, "event" to "stores.carport"))
}

internal fun openStoreFilter(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // Differs from openFilterWithoutFocus only by the "focus" entry; both send the "stores.filter"
    // event, so results come back through the same handler.
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeConditionValue(storeState).toRouteMap(), "param" to carQueryParamsValue(queryState).toRouteMap(), "focus" to "价格", "carType" to storeCarType(queryState, carsState)))
}

internal fun openSortSelector(navigate: (String, Map<String, Any>) -> Unit, shopState: MutableState<Shop>, queryState: MutableState<ShopCarQueryParams>) {
    Uni.hideKeyboard()
    // Only these two exact role strings count as admin; a missing shop or any other role gives
    // false, so setSort is false.
    val admin = shopValue(shopState)?.storeRole == "管理员" || shopValue(shopState)?.storeRole == "管理者"
    navigate("pages/common/sort/sort", mapOf("event" to "stores.sort", "cur" to carQueryParamsValue(queryState).sort, "setSort" to admin))
}

internal fun openFilterWithoutFocus(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // Same route and payload as openStoreFilter, without "focus".
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeConditionValue(storeState).toRouteMap(), "param" to carQueryParamsValue(queryState).toRouteMap(), "carType" to storeCarType(queryState, carsState)))
}

internal fun openCarDetailsAction(
    carId: Long,
    index: Int,
    isPark: Boolean,
    cacheKey: String,
    scope: CoroutineScope,
    pendingCarIdState: MutableLongState,
    previewVisibleState: MutableState<Boolean>,
    previewScrollState: ScrollState,
    shopListState: LazyListState,
    loadingState: MutableState<Boolean>,
    detailPending: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    car: ShopCar
) = openCarDetails(carId, index, isPark, cacheKey, scope, pendingCarIdState, previewVisibleState, previewScrollState, shopListState, loadingState, detailPending, navigate, car)

/**
 * Clearing both the shown text and the cache entry for this key means a later read from
 * StorePreviewShakeCache also gets an empty value.
 */
internal fun clearPreviewAndShake(cacheKey: String, previewState: MutableState<String>) {
    setPreviewText(previewState, "")
    StorePreviewShakeCache.set(cacheKey, "")
}

internal fun applyAskSellChange(cacheKey: String, askState: MutableState<AskSellState>, state: AskSellState) = updateAskSellState(cacheKey, askState, state)

internal fun setInputTextFromUser(inputState: MutableState<String>, text: String) = setInputText(inputState, text)

internal fun openAskCarSystemAction(
    navigate: (String, Map<String, Any>) -> Unit,
    cacheKey: String,
    carMenuState: MutableIntState,
    askState: MutableState<AskSellState>,
    agencyFlagState: MutableState<Boolean>,
    agencyTextState: MutableState<String>
) = openAskCarSystem(navigate, cacheKey, carMenuState, askState, agencyFlagState, agencyTextState)

internal fun pickFirstLicenceDate(controller: DatePickerController, askState: MutableState<AskSellState>, cacheKey: String) {
    openFirstLicenceDatePicker(controller, askState, cacheKey)
}

internal fun pickCarColor(controller: ColorPickerController, askState: MutableState<AskSellState>) {
    openCarColorPicker(controller, askState)
}

/**
 * A blank saved attribution falls back to the store's default location text, so the picker opens
 * on something meaningful; the event name marks which field the result fills.
 */
internal fun pickLicenseLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.licenseAttribution", askSellStateValue(askState).licenseAttribution.ifBlank { shopValue(shopState).defaultStoreLocationText() })

/**
 * Same fallback as pickLicenseLocation, but the result comes back under the carLocation event.
 */
internal fun pickCarLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.carLocation", askSellStateValue(askState).carLocation.ifBlank { shopValue(shopState).defaultStoreLocationText() })

internal fun showAskSellConfirmAction(askState: MutableState<AskSellState>, scope: CoroutineScope, shopState: MutableState<Shop>, cacheKey: String) = showAskSellConfirm(askState, scope, shopState, cacheKey)

internal fun showPickerDialog(pickerState: MutableState<Boolean>) = setPickerVisible(pickerState, true)

internal fun clearInputText(inputState: MutableState<String>) = setInputText(inputState, "")

internal fun hidePickerDialog(pickerState: MutableState<Boolean>) = setPickerVisible(pickerState, false)

internal fun hidePickerAndApplyAgency(
    pickerState: MutableState<Boolean>,
    scope: CoroutineScope,
    shopState: MutableState<Shop>,
    agencyFlagState: MutableState<Boolean>,
    agencyTextState: MutableState<String>,
    refreshShopState: MutableState<Boolean>
) {
    // The picker is hidden before applyAgency runs, so it is already closed whatever applyAgency
    // then does.
    setPickerVisible(pickerState, false)
    applyAgency(scope, shopState, agencyFlagState, agencyTextState, refreshShopState)
}

internal fun hideFilterSheet(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideFilterSheetOnDismiss(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideVipDialog(vipState: MutableState<Boolean>) = setVipDialogVisible(vipState, false)

internal fun hideVipDialogAndOpenPage(navigate: (String, Map<String, Any>) -> Unit, vipState: MutableState<Boolean>) {
    // The dialog is closed before navigating so it is not still showing when the user comes back.
    setVipDialogVisible(vipState, false)
    navigate("pages/payment/vip/vip", mapOf("up" to 1))
}

internal fun hidePhoneDialog(phoneState: MutableState<Boolean>) = setPhoneDialogVisible(phoneState, false)

internal fun hidePhoneDialogAndCall(phoneState: MutableState<Boolean>, shopState: MutableState<Shop>) {
    // The dialog closes first, so a blank number leaves only the toast showing.
    setPhoneDialogVisible(phoneState, false)
    val phone = shopValue(shopState).phoneText()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

/**
 * Only carColor changes; every other ask-sell field is copied from the current state, and the
 * change goes through updateAskSellState under cacheKey like other ask-sell edits.
 */
internal fun onCarColorPicked(askState: MutableState<AskSellState>, cacheKey: String, color: String) = updateAskSellState(cacheKey, askState, askSellStateValue(askState).copy(carColor = color))
