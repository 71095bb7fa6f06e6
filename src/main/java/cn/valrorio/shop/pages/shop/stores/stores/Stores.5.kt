package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for confirmation before submitting a sell inquiry. A non-blank message from validateAskSell
 * counts as a validation error. It is shown as a toast and no modal opens.
 */
private fun showAskSellConfirm(
    askSellState: MutableState<AskSellState>,
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    shopId: String,
) {
    val validate = validateAskSell(getAskSellState(askSellState))
    if (validate.isNotBlank()) {
        Uni.showToast(validate)
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定咨询吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        complete = { modalResult ->
            showAskSellConfirmResult(scope, currentShopState, askSellState, shopId, modalResult)
        },
    )
}

/**
 * Only a confirmed modal submits the inquiry. Cancelling or dismissing it leaves the state
 * untouched.
 */
private fun showAskSellConfirmResult(
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    askSellState: MutableState<AskSellState>,
    shopId: String,
    modalResult: UniShowModalResult,
) {
    if (modalResult.confirm) {
        submitAskSell(scope, currentShopState, askSellState, shopId)
    }
}

/**
 * Without a current shop nothing happens and no request is sent.
 */
private fun applyAgency(
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    showAgencySuccessConfirmState: MutableState<Boolean>,
    agencyVipMessageState: MutableState<String>,
    showAgencyVipConfirmState: MutableState<Boolean>,
) {
    val shop = getCurrentShop(currentShopState) ?: return
    scope.launch {
        // The request runs on the IO dispatcher, and the dialog and toast state is set afterwards
        // back in the scope's context.
        val resp = withContext(Dispatchers.IO) {
            shopAgencyResponse(shop)
        }
        // A null response gives a null code, so it falls through to the failure toast.
        val code = resp?.let { responseCode(it) }
        if (code == 200) {
            setShowAgencySuccessConfirm(showAgencySuccessConfirmState, true)
        } else if (code == 600) {
            setAgencyVipMessage(agencyVipMessageState, asString(resp?.get("msg"), "请先升级VIP"))
            setShowAgencyVipConfirm(showAgencyVipConfirmState, true)
        } else {
            Uni.showToast(asString(resp?.get("msg"), "申请失败"))
        }
    }
}

/**
 * Reloads with a fresh ShopCarQueryParams, which drops every filter and the keyword at once,
 * unlike removeSelectedItem.
 */
private fun resetQueryAndReload(
    homeHotword: String,
    shopCarSource: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    queryParamsState: MutableState<ShopCarQueryParams>,
    searchKeywordState: MutableState<String>,
    currentShopState: MutableState<Shop>,
    shopCarQueryParamsState: MutableState<ShopCarQueryParams>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    loadedPageState: MutableIntState,
    vehicleListState: LazyListState,
    editModeListState: ScrollState,
    clearEditModeSelection: Boolean,
    conditionState: MutableState<StoreCondition>,
    shopCarsState: MutableState<List<ShopCar>>,
    stage0State: MutableIntState,
    cylinder0State: MutableIntState,
    cylinder1State: MutableIntState,
    cylinder2State: MutableIntState,
) {
    reloadCars(
        homeHotword = homeHotword,
        shopCarSource = shopCarSource,
        scope = scope,
        queryParamsState = queryParamsState,
        searchKeywordState = searchKeywordState,
        currentShopState = currentShopState,
        shopCarQueryParamsState = shopCarQueryParamsState,
        refreshingState = refreshingState,
        loadingMoreState = loadingMoreState,
        loadedPageState = loadedPageState,
        vehicleListState = vehicleListState,
        editModeListState = editModeListState,
        clearEditModeSelection = clearEditModeSelection,
        conditionState = conditionState,
        shopCarsState = shopCarsState,
        stage0State = stage0State,
        cylinder0State = cylinder0State,
        cylinder1State = cylinder1State,
        cylinder2State = cylinder2State,
        requestParams = ShopCarQueryParams(),
    )
}

private fun removeSelectedItem(
    selectedItems: List<StoreSelectedItem>,
    queryParamsState: MutableState<ShopCarQueryParams>,
    homeHotword: String,
    shopCarSource: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    searchKeywordState: MutableState<String>,
    currentShopState: MutableState<Shop>,
    shopCarQueryParamsState: MutableState<ShopCarQueryParams>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    loadedPageState: MutableIntState,
    vehicleListState: LazyListState,
    editModeListState: ScrollState,
    clearEditModeSelection: Boolean,
    conditionState: MutableState<StoreCondition>,
    shopCarsState: MutableState<List<ShopCar>>,
    stage0State: MutableIntState,
    cylinder0State: MutableIntState,
    cylinder1State: MutableIntState,
    cylinder2State: MutableIntState,
    index: Int,
) {
    // An index outside selectedItems is a no-op, so nothing reloads.
    val item = selectedItems.getOrNull(index) ?: return
    // Each branch clears the keyword and resets only the field matching the chip's label. The
    // labels must match the type strings of StoreSelectedItem exactly. An unknown type clears only
    // the keyword.
    val query = when (item.type) {
        "车辆品牌" -> getQueryParams(queryParamsState).copy(keyword = "", cartype = emptyList())
        "排放标准" -> getQueryParams(queryParamsState).copy(keyword = "", excstand = emptyList())
        "市场店铺" -> getQueryParams(queryParamsState).copy(keyword = "", marketname = emptyList())
        "座位数" -> getQueryParams(queryParamsState).copy(keyword = "", seating = emptyList())
        "变速箱" -> getQueryParams(queryParamsState).copy(keyword = "", variablespeedbox = "全部")
        "驱动方式" -> getQueryParams(queryParamsState).copy(keyword = "", drivenmode = emptyList())
        "公里数" -> getQueryParams(queryParamsState).copy(keyword = "", mileage = "不限")
        "车龄" -> getQueryParams(queryParamsState).copy(keyword = "", averagekilometers = "全部")
        "燃料类型" -> getQueryParams(queryParamsState).copy(keyword = "", fueltype = emptyList())
        "类型" -> getQueryParams(queryParamsState).copy(keyword = "", cartypes = emptyList())
        "全部车辆" -> getQueryParams(queryParamsState).copy(keyword = "", typestatus = "全部")
        "价格" -> getQueryParams(queryParamsState).copy(keyword = "", pricestr = "不限")
        "内饰" -> getQueryParams(queryParamsState).copy(keyword = "", highlightsinside = emptyList())
        "外观" -> getQueryParams(queryParamsState).copy(keyword = "", highlightsexterior = emptyList())
        "排量" -> getQueryParams(queryParamsState).copy(keyword = "", displacement = "不限")
        "排序" -> getQueryParams(queryParamsState).copy(keyword = "", carOrder = "最新上架")
        else -> getQueryParams(queryParamsState).copy(keyword = "")
    }
    reloadCars(
        homeHotword = homeHotword,
        shopCarSource = shopCarSource,
        scope = scope,
        queryParamsState = queryParamsState,
        searchKeywordState = searchKeywordState,
        currentShopState = currentShopState,
        shopCarQueryParamsState = shopCarQueryParamsState,
        refreshingState = refreshingState,
        loadingMoreState = loadingMoreState,
        loadedPageState = loadedPageState,
        vehicleListState = vehicleListState,
        editModeListState = editModeListState,
        clearEditModeSelection = clearEditModeSelection,
        conditionState = conditionState,
        shopCarsState = shopCarsState,
        stage0State = stage0State,
        cylinder0State = cylinder0State,
        cylinder1State = cylinder1State,
        cylinder2State = cylinder2State,
        requestParams = query,
    )
}

private fun storeCarType(
    queryParamsState: MutableState<ShopCarQueryParams>,
    shopCarsState: MutableState<List<ShopCar>>,
): String {
    // A selected non-blank cartype takes priority over the loaded cars. Blank entries are skipped.
    getQueryParams(queryParamsState).cartype.firstOrNull { it.isNotBlank() }?.let {
        return toCarSystemTemplateType(it)
    }
    // With no selection and no loaded cars the default is 私家车.
    if (getShopCars(shopCarsState).isEmpty()) {
        return "私家车"
    }
    // Without a selected type, use the most common type among the loaded cars.
    return getShopCars(shopCarsState)
        .groupingBy { toCarSystemTemplateType(it.carType) }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
        ?: "私家车"
}
