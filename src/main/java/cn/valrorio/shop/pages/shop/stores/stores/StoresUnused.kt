/*
 * Builds the pieces of a store page in Compose: car cards and tags, the store header and tab
 * strip, the stock list with its filter bar and paged loading, and a consultation ("ask sell")
 * form with validation and submission. Query changes follow one loop: a picker page is opened
 * through a navigate callback that carries an "event" name, its result comes back as an EventUtil
 * event or a sticky payload, and a handler copies the current ShopCarQueryParams with the change
 * and passes it to a reload function. The form works on an immutable AskSellState that every edit
 * replaces with a copy, and validateAskSell gates both the confirm dialog and the submit. Opening
 * a car's details uses an active press id: a second tap is ignored until that id is cleared, and
 * the id travels with the route so the route-finished event can clear it. Page and inner lists are
 * joined by a parent-first nested scroll, so the header scrolls away before the list moves.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.Composable
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.ColorPickerPanel
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopCarQueryParams
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Shop
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.components.ColorPickerOpenOptions
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import java.util.Calendar
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.nestedscroll.nestedScroll
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.services.displayService
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import cn.valrorio.shop.services.ShopCarBrandSelection
import org.json.JSONArray
import cn.valrorio.common.models.BusinessServiceItem
import org.json.JSONObject
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.models.asInt
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.pages.shop.stores.stores.components.business.ShopStoresComponentsBusinessPage
import cn.valrorio.shop.pages.shop.stores.stores.components.market.ShopStoresComponentsMarketPage

/**
 * Fixed 70dp row that centres a small Ash-tinted icon and a line of text. The icon has no content
 * description, so only the text is read out.
 */
@Composable
private fun EmptyStateRow(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().height(70.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(icon, null, tint = Ash, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Ash, fontSize = 14.sp)
    }
}

/**
 * Card for one car. On the left are the title (two lines at most) and an optional year/info line.
 * On the right are the price, the current-price line and the discount line. Under them come a row
 * with mileage and delivery text, then the tag strip. The whole card reacts to taps through
 * appRipple.
 */
@Composable
private fun ShopStoreCard(car: ShopCar, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().appRipple(onClick = onClick).background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(car.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.W700, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The subtitle line and its spacer are drawn only when there is a positive
                    // year or non-blank carInfo, so cards without either stay shorter.
                    if (car.compileYear > 0 || car.carInfo.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        // Blank parts are dropped before joining. For example, year 2019 with
                        // carInfo "2.0T" gives "2019年/2.0T", and year 0 with carInfo "2.0T" gives
                        // just "2.0T" with no leading slash.
                        Text(listOf(if (car.compileYear > 0) "${car.compileYear}年" else "", car.carInfo).filter { it.isNotBlank() }.joinToString("/"), color = Stone, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(priceText(car.priceYuan), color = RedOrange, fontSize = 18.sp, fontWeight = FontWeight.W700, maxLines = 1)
                    // Each secondary price line is drawn only when its combined text is non-blank,
                    // so a car without that data leaves no empty 5dp gap.
                    if (carListTextValue(car.priceCurrent, car.priceDiscount).isNotBlank()) Text(carListTextValue(car.priceCurrent, car.priceDiscount), color = Stone, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                    if (carListTextValue(car.discountTxt, car.priceDiscountYuan).isNotBlank()) Text(carListTextValue(car.discountTxt, car.priceDiscountYuan), color = RedOrange, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null kilometer shows "--". The weight keeps the delivery text pinned to the
                // right edge.
                Text(car.kilometer ?: "--", color = PriceText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(carListTextValue(car.deliveryTime, car.deliveryTxt), color = PriceText, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            CarListTagRow(car)
        }
    }
}

/**
 * Draws nothing at all, not even spacing, when carListTags gives an empty list. Otherwise the tags
 * sit in a row that scrolls sideways when they are wider than the card.
 */
@Composable
private fun CarListTagRow(car: ShopCar) {
    val tags = carListTags(car)
    if (tags.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        tags.forEach { tag ->
            Row(
                Modifier
                    .height(16.dp)
                    .background(carTagColor(tag).copy(alpha = 0.1f), RoundedCornerShape(100))
                    .padding(horizontal = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tag, color = carTagColor(tag), fontSize = 9.sp, fontWeight = FontWeight.W500, lineHeight = 9.sp)
            }
        }
    }
}

/**
 * Picks one footer by priority: Loading first, then Error, then done. When none apply it emits
 * nothing. The same text parameter serves all three states, so the caller must pass the wording
 * that fits the current status.
 */
@Composable
private fun SmoothStoreBottomLoading(
    text: String,
    status: SmoothListLoadStatus,
    done: Boolean,
    onLoadMore: () -> Unit
) {
    when {
        status == SmoothListLoadStatus.Loading -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = RedOrange)
                    Spacer(Modifier.width(8.dp))
                    Text(text, color = Ash, fontSize = 13.sp)
                }
            }
        }
        status == SmoothListLoadStatus.Error -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                // Only the error footer is tappable, and tapping it calls onLoadMore to retry. The
                // padding after appRipple widens the ripple area around the text.
                Text(text, color = RedOrange, fontSize = 13.sp, modifier = Modifier.appRipple(onClick = onLoadMore).padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        done -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                Text(text, color = Ash, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Two locate tabs. Each carries a numeric index that matches its position and a title shown to the
 * user.
 */
private enum class CarListLocateTab(val index: Int, val title: String) {
    Market(0, "选车市场"),
    Nearby(1, "附近好车")
}

/**
 * Always returns null.
 */
private fun autoContainerId(): Long? = null

/**
 * Event names and route strings that come in pairs: a picker page opened at a route reports its
 * result under the matching event name. The listeners in shopStoresPageRegisterEvents subscribe to
 * the same strings written as literals, so a renamed key must change in both places.
 */
private const val FILTER_EVENT_KEY = "stores.filter"

private const val FILTER_ROUTE = "pages/book/common/filter/filter"

private const val CARPORT_EVENT_KEY = "stores.carport"

private const val CARPORT_ROUTE = "pages/book/common/search_selector/search_selector"

private const val CAR_LOCATION_EVENT_KEY = "stores.carLocation"

private const val SORT_EVENT_KEY = "stores.sort"

private const val SORT_ROUTE = "pages/common/sort/sort"

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val STORE_DETAILS_ROUTE = "pages/shop/stores/details/details"

private const val CITYWIDE_DETAILS_ROUTE = "pages/discover/citywide/details/details"

private const val MARKET_EVENT_KEY = "search.markets"

private const val CAR_SYSTEM_EVENT_KEY = "stores.carSystem"

private const val BRAND_EVENT_KEY = "search.brand"

private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"

private const val LOCATION_ROUTE = "pages/common/location/location"

private const val LICENSE_ATTRIBUTION_EVENT_KEY = "stores.licenseAttribution"

private const val OSS_IMAGE_PREFIX = "https://download.vendor.example/img/"

private const val PAGE_SIZE = 10

/**
 * Builds the key that marks one stock car for the return shake and the press highlight. For
 * example, sbId 12 with billId 34 gives "store_preview_item_stock_12_34". openCarDetails stores
 * this key in the shake state and cache.
 */
internal fun ShopCar.storePreviewShakeKey(): String =
    "store_preview_item_stock_${sbId}_${billId}"

/**
 * Maps free-form car type text onto one of three template types. The motorcycle check comes first,
 * so text containing both words maps to 摩托车. Any text containing 货车 maps to 卡车货车. Blank or
 * unmatched text falls back to 私家车.
 */
private fun String.toCarSystemTemplateType(): String {
    val value = trim()
    return when {
        value.isBlank() -> "私家车"
        value.contains("摩托") -> "摩托车"
        value.contains("卡车货车") || value.contains("货车") -> "卡车货车"
        else -> "私家车"
    }
}

@Composable
private fun ShakeCarItem(
    trigger: Long,
    active: Boolean,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Passes every argument straight to ReturnShakeBox, so shake timing and the end callback
    // behave exactly as that component defines them.
    ReturnShakeBox(
        trigger = trigger,
        active = active,
        onShakeEnd = onShakeEnd,
        content = content,
    )
}

// Returns null when no shop is selected, the request failed, or the counter changed while loading.
private suspend fun requestSmoothPage(
    shopState: MutableState<Shop?>,
    paramsState: MutableState<ShopCarQueryParams>,
    pageCounter: MutableIntState,
    isWidecity: Boolean,
    page: Int,
): SmoothPagedListPage<ShopCar>? {
    // No selected shop means no request is made at all. The params are read before the request, so
    // later edits do not leak into this page.
    val shop = currentShop(shopState) ?: return null
    val params = currentParams(paramsState)
    // The counter is captured before the IO call. Any reload that bumps it while the request is in
    // flight makes the result stale. For example, the start value is 3, a reset sets 4, and the
    // page is then dropped instead of being mixed into the new query.
    val startCounter = pageCounter.value
    // The network fetch runs on the IO dispatcher. A null result (failed request) returns null
    // through the elvis right here.
    val result = withContext(Dispatchers.IO) {
        fetchCarsPage(isWidecity, shop, page, params)
    } ?: return null
    if (startCounter != pageCounter.value) return null
    // The raw result is wrapped together with the requested page number, so the list can place it
    // in order.
    return result.toSmoothPage(page)
}

private fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<ShopCar>,
    searchKey: String,
    conditionState: MutableState<StoreCondition>,
    carsState: MutableState<List<ShopCar>>,
    countState: MutableIntState,
    pageIndexState: MutableIntState,
    pageSizeState: MutableIntState,
    pageIndex: Int,
    page: SmoothPagedListPage<ShopCar>,
) {
    // Pages whose payload is not a StoreBillsResult are ignored without touching any state.
    // Otherwise the result fills the condition, car list, count and paging states through
    // applySmoothPageState, with countState passed as state3.
    val result = page.payload as? StoreBillsResult ?: return
    applySmoothPageState(
        source = source,
        searchKey = searchKey,
        conditionState = conditionState,
        carsState = carsState,
        state3 = countState,
        pageIndexState = pageIndexState,
        pageSizeState = pageSizeState,
        result = result,
    )
}

internal fun showAskSellConfirm(
    askSellState: MutableState<AskSellState>,
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    shopId: String,
) {
    // The form is validated before any dialog appears. The first failing rule is shown as a toast,
    // and the user never sees the confirm modal until every rule passes.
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
        success = { modalResult ->
            showAskSellConfirmResult(scope, currentShopState, askSellState, shopId, modalResult)
        },
    )
}

private fun showAskSellConfirmResult(
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    askSellState: MutableState<AskSellState>,
    shopId: String,
    modalResult: UniShowModalResult,
) {
    // Cancelling the modal leaves the form as it is. Only a confirm goes on to submitAskSell,
    // which validates the form once more before sending.
    if (modalResult.confirm) {
        submitAskSell(scope, currentShopState as MutableState<Shop?>, askSellState as MutableState<AskSellState?>, shopId)
    }
}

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
    // Reloads with a brand-new default ShopCarQueryParams instead of a copy, so every filter, the
    // sort and the keyword go back to their defaults at once. All the other states pass through
    // unchanged.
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
    // An index outside the chip list does nothing, so a stale tap after the list shrank cannot
    // clear the wrong filter.
    val item = selectedItems.getOrNull(index) ?: return
    // The chip's type label picks which field goes back to its default: lists become empty, and
    // the single-value fields return to "全部", "不限" or the "最新上架" sort. Every branch also clears
    // the keyword. For example, removing a "价格" chip sets pricestr to "不限" and keeps brand and
    // market filters. An unknown type only clears the keyword.
    val query = when (item.type) {
        "车辆品牌" -> queryParamsState.value.copy(keyword = "", cartype = emptyList())
        "排放标准" -> queryParamsState.value.copy(keyword = "", excstand = emptyList())
        "市场店铺" -> queryParamsState.value.copy(keyword = "", marketname = emptyList())
        "座位数" -> queryParamsState.value.copy(keyword = "", seating = emptyList())
        "变速箱" -> queryParamsState.value.copy(keyword = "", variablespeedbox = "全部")
        "驱动方式" -> queryParamsState.value.copy(keyword = "", drivenmode = emptyList())
        "公里数" -> queryParamsState.value.copy(keyword = "", mileage = "不限")
        "车龄" -> queryParamsState.value.copy(keyword = "", averagekilometers = "全部")
        "燃料类型" -> queryParamsState.value.copy(keyword = "", fueltype = emptyList())
        "类型" -> queryParamsState.value.copy(keyword = "", cartypes = emptyList())
        "全部车辆" -> queryParamsState.value.copy(keyword = "", typestatus = "全部")
        "价格" -> queryParamsState.value.copy(keyword = "", pricestr = "不限")
        "内饰" -> queryParamsState.value.copy(keyword = "", highlightsinside = emptyList())
        "外观" -> queryParamsState.value.copy(keyword = "", highlightsexterior = emptyList())
        "排量" -> queryParamsState.value.copy(keyword = "", displacement = "不限")
        "排序" -> queryParamsState.value.copy(keyword = "", carOrder = "最新上架")
        else -> queryParamsState.value.copy(keyword = "")
    }
    // The new query is handed to reloadCars as requestParams, and the other states pass through
    // unchanged.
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

internal fun storeCarType(
    queryParamsState: MutableState<ShopCarQueryParams>,
    shopCarsState: MutableState<List<ShopCar>>,
): String {
    // A type the user selected wins. The first non-blank cartype is mapped to a template type and
    // returned straight away.
    queryParamsState.value.cartype.firstOrNull { it.isNotBlank() }?.let {
        return it.toCarSystemTemplateType()
    }
    // With no selection and no loaded cars there is nothing to count, so the default 私家车 is used.
    if (getShopCars(shopCarsState).isEmpty()) {
        return "私家车"
    }
    // Without a selected type, use the most common type among the loaded cars.
    return getShopCars(shopCarsState)
        .groupingBy { it.carType.toCarSystemTemplateType() }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
        ?: "私家车"
}

private fun shopStoresPageOpenBrandPicker(
    scope: CoroutineScope,
    brandPickerLoading: MutableState<Boolean>,
    shopData: MutableState<Shop?>,
    params: MutableState<ShopCarQueryParams>,
    currentPage: MutableIntState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    carList: MutableState<List<ShopCar>>,
) {
    // A second tap while the request is running is ignored. The flag is set just before launch and
    // cleared in the finally block.
    if (brandPickerLoading.value) return
    val shop = shopData.value ?: return
    // The shop owner's userId is used when it is positive. Otherwise the runtime user id of the
    // signed-in user is taken instead.
    val userId = shop.uinfo.userId?.takeIf { it > 0 } ?: getUserService().getRuntimeUserId().toInt()
    val storeId = shop.storeId
    // Both ids must be positive, or no request is sent and no loading dialog is shown.
    if (userId <= 0 || storeId <= 0) return
    // The current page is clamped to at least 1. A list that has not loaded yet (page 0) still
    // sends page 1.
    val payload = params.value.toStoreRequestBody(userId, storeId, currentPage.intValue.coerceAtLeast(1))
    brandPickerLoading.value = true
    Uni.hideKeyboard()
    Uni.showLoading("加载中...")
    scope.launch {
        try {
            // The request runs on IO. A failed Result turns into null through getOrNull and is
            // reported below.
            val data = withContext(Dispatchers.IO) {
                API.openBrandPicker(payload).getOrNull()
            }
            // Drop the result when another store was opened in the meantime.
            val current = shopData.value
            if (current == null || current.storeId != storeId) return@launch
            if (data == null) {
                Uni.showFailToast("获取车型数据失败，请重试")
                return@launch
            }
            // Opens the car-system picker at level 2 with event "search.brand", so the user's
            // choice comes back through the brand listener and reloads the list. The three option
            // lists are copied with toList before being put into the route map.
            onNavigate("pages/common/carsystem/carsystem", mapOf(
                "level" to 2,
                "event" to "search.brand",
                "carType" to shopStoresPageStoreCarType(params, carList),
                "pinpaiList" to data.pinpaiList.toList(),
                "chexiList" to data.chexiList.toList(),
                "chexingList" to data.chexingList.toList(),
            ))
        } finally {
            // Runs on every exit path, including the early returns above and cancellation, so the
            // loading dialog and the guard flag never stay set.
            brandPickerLoading.value = false
            Uni.hideLoading()
        }
    }
}

private fun shopStoresPageOpenAskCarSystem(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    preferredPublishType: String,
    selectedPreviewTab: MutableIntState,
    askSellState: MutableState<AskSellState>,
    params: MutableState<ShopCarQueryParams>,
    carList: MutableState<List<ShopCar>>,
) {
    Uni.hideKeyboard()
    // Switches the preview tab to 1 first, so the form is showing when the picker returns. The
    // result is posted under "stores.carSystem" and handled in shopStoresPageLambda140Lambda139.
    shopStoresPageSelectPreviewTab(preferredPublishType, selectedPreviewTab, 1)
    // The current brand, series and model ids are passed so the picker opens on the user's present
    // choice. selectCartype false and billTypeIndex 0 are fixed values sent with every open.
    onNavigate("pages/common/carsystem/carsystem", mapOf(
        "event" to "stores.carSystem",
        "carSystem" to askSellState.value.carSystem,
        "carBrandId" to askSellState.value.carBrandId,
        "carSeriesId" to askSellState.value.carSeriesId,
        "carId" to askSellState.value.carId,
        "selectCartype" to false,
        "billTypeIndex" to 0,
        "carType" to shopStoresPageStoreCarType(params, carList),
    ))
}

private fun shopStoresPageOpenFirstLicenceDatePicker(
    controller: DatePickerController,
    askSellState: MutableState<AskSellState>,
    preferredPublishType: String,
) {
    Uni.hideKeyboard()
    val now = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so month index 2 becomes 3 and is padded to "03". The
    // result is the current year and month in yyyy-MM form.
    val currentDate = "${now.get(Calendar.YEAR)}-${(now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}"
    // The picker covers 1970-01 up to the current month and lists the newest first. It starts on
    // the saved date, or on the current month when none is saved.
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH,
            value = askSellState.value.firstLicenceDate.ifBlank { currentDate },
            min = "1970-01",
            max = currentDate,
            sortOrder = DatePickerSortOrder.DESC,
            format = "yyyy-MM",
            onConfirm = { result ->
                val date = result.label.trim().ifBlank {
                    val year = result.value.getOrNull(0)?.toIntOrNull()
                    val month = result.value.getOrNull(1)?.toIntOrNull()
                    if (year != null && month != null && year > 0 && month > 0) {
                        "$year-${month.toString().padStart(2, '0')}"
                    } else {
                        ""
                    }
                }
                if (date.isNotBlank()) {
                    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, askSellState.value.copy(firstLicenceDate = date))
                }
            },
        )
    )
}

private fun shopStoresPageOpenCarColorPicker(controller: ColorPickerController, askSellState: MutableState<AskSellState>) {
    Uni.hideKeyboard()
    // Opens the picker with colour type 2, preset to the saved colour. Hiding the keyboard first
    // stops it from covering the picker.
    controller.open(ColorPickerOpenOptions(colorType = 2, value = askSellState.value.carColor))
}

private fun shopStoresPageOpenLocationPicker(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    preferredPublishType: String,
    selectedPreviewTab: MutableIntState,
    eventName: String,
    locationText: String,
) {
    Uni.hideKeyboard()
    shopStoresPageSelectPreviewTab(preferredPublishType, selectedPreviewTab, 1)
    // The saved location text is turned into a province/city map so the picker can preselect it.
    // The chosen place comes back under eventName.
    onNavigate("pages/common/location/location", mapOf(
        "event" to eventName,
        "location" to locationText.toLocationRouteMap(),
    ))
}

// Also fills in the car location when none has been set yet.
private fun shopStoresPageApplyLicenseAttribution(askSellState: MutableState<AskSellState>, preferredPublishType: String, value: Any?) {
    // A blank location is ignored, so a cancelled or empty pick never wipes earlier values. For
    // example, picking "A-B" when carLocation is empty sets both carAreaName and carLocation to
    // "A-B". When carLocation is already set, only carAreaName changes.
    val location = value.toLocationText()
    if (location.isBlank()) return
    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, if (askSellState.value.carLocation.isBlank()) askSellState.value.copy(carAreaName = location, carLocation = location) else askSellState.value.copy(carAreaName = location))
}

private fun shopStoresPageApplyCarLocation(askSellState: MutableState<AskSellState>, preferredPublishType: String, value: Any?) {
    // Unlike the attribution path, this overwrites carLocation every time a non-blank location
    // arrives.
    val location = value.toLocationText()
    if (location.isBlank()) return
    shopStoresPageUpdateAskSellState(preferredPublishType, askSellState, askSellState.value.copy(carLocation = location))
}

// Subscribes to the search and filter events, replays any sticky payloads that
// arrived before the page was shown, and unsubscribes again on dispose.
private fun DisposableEffectScope.shopStoresPageRegisterEvents(
    params: MutableState<ShopCarQueryParams>,
    preferredPublishType: String,
    carListDataSource: SmoothPagedListDataSource<ShopCar>,
    scope: CoroutineScope,
    carList: MutableState<List<ShopCar>>,
    carListLoading: MutableState<Boolean>,
    carListFailed: MutableState<Boolean>,
    carListFinished: MutableState<Boolean>,
    carListRefreshing: MutableState<Boolean>,
    carListLastRefreshSignal: MutableIntState,
    previewListState: LazyListState,
    previewScrollState: ScrollState,
    isOwner: Boolean,
    hasLocationPopupOpened: MutableState<Boolean>,
    hasStartupLocationLoaded: MutableState<Boolean>,
    currentPage: MutableIntState,
    previousScrollPosition: MutableIntState,
    previousPreviewTab: MutableIntState,
    currentPreviewTab: MutableIntState,
    lastReturnShakeTime: MutableLongState,
    lastRouteTransitionTime: MutableLongState,
    routeTransitionState: MutableState<Boolean>,
): DisposableEffectResult {
    // Each listener hands its payload to its own handler together with the same shared list, query
    // and scroll states. Each handler builds the next params and reloads.
    val marketsListener = EventUtil.on("search.markets") { payload ->
        shopStoresPageOnMarketsEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val brandListener = EventUtil.on("search.brand") { payload ->
        shopStoresPageOnBrandEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val filterListener = EventUtil.on("stores.filter") { payload ->
        shopStoresPageOnFilterEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val carportListener = EventUtil.on("stores.carport") { payload ->
        shopStoresPageOnCarportEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }
    val sortListener = EventUtil.on("stores.sort") { payload ->
        shopStoresPageOnSortEvent(
            params, preferredPublishType, carListDataSource, scope, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, payload,
        )
    }

    // Local shorthand so the sticky replay below reloads with exactly the same states the live
    // listeners use.
    fun reload(nextParams: ShopCarQueryParams) {
        shopStoresPageReloadCars(
            preferredPublishType, carListDataSource, scope, params, carList, carListLoading, carListFailed,
            carListFinished, carListRefreshing, carListLastRefreshSignal, previewListState, previewScrollState,
            isOwner, hasLocationPopupOpened, hasStartupLocationLoaded, currentPage, previousScrollPosition,
            previousPreviewTab, currentPreviewTab, nextParams,
        )
    }

    // Listeners are registered first, then any result posted while the page was away is applied
    // once. Every branch clears keywords, so a picker result always replaces a typed search.
    for (eventName in listOf("search.markets", "search.brand", "stores.filter", "stores.carport", "stores.sort")) {
        val payload = EventUtil.consumeSticky(eventName) ?: continue
        when (eventName) {
            "search.markets" -> reload(params.value.copy(keywords = "", marketIds = payload.toMarketIds()))
            "search.brand" -> {
                val selection = payload.toBrandSelection()
                // A payload with both brand and series blank clears the brand filter instead of
                // adding an empty selection.
                val selections = if (selection.brand.isBlank() && selection.series.isBlank()) emptyList() else listOf(selection)
                reload(params.value.copy(keywords = "", brandSelections = selections))
            }
            "stores.filter" -> reload(payload.toStoreFilterParams(params.value).copy(keywords = ""))
            "stores.carport" -> reload(params.value.copy(keywords = "", carType = payload.asString("全部")))
            "stores.sort" -> reload(params.value.copy(keywords = "", sort = payload.asString("最新上架")))
        }
    }

    // The return-shake and route-transition listeners are registered after the replay and have no
    // sticky handling, so only events posted while the page is active reach them.
    val returnShakeListener = EventUtil.on("minishop-returnShake") { payload ->
        shopStoresPageOnReturnShake(lastReturnShakeTime, payload)
    }
    val routeTransitionListener = EventUtil.on("main.routeTransition.finished") { payload ->
        shopStoresPageOnRouteTransitionFinished(lastRouteTransitionTime, routeTransitionState, payload)
    }
    // All seven listeners are removed together. A listener added above must also be removed here,
    // or it keeps firing after the page leaves composition.
    return onDispose {
        EventUtil.off(marketsListener)
        EventUtil.off(brandListener)
        EventUtil.off(filterListener)
        EventUtil.off(carportListener)
        EventUtil.off(sortListener)
        EventUtil.off(returnShakeListener)
        EventUtil.off(routeTransitionListener)
    }
}

private fun shopStoresPageLambda132Lambda131Lambda121(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Reloads with the current params from shopStoresPageLambda42, with the search keyword cleared
    // and marketIds replaced from the payload. The other states pass through in order.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params)
.copy(searchKeyword = "", marketIds = navigationToken.toMarketIds()),
)
}

private fun shopStoresPageLambda132Lambda131Lambda122(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // A payload whose brand and series are both blank clears the brand/series filter instead of
    // adding an empty selection.
    val selections = navigationToken.toBrandSelection().let {
        if (it.brand.isBlank() && it.series.isBlank()) emptyList() else listOf(it)
    }
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params)
.copy(searchKeyword = "", brandSeriesList = selections),
)
}

private fun shopStoresPageLambda132Lambda131Lambda123(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // The filter payload is applied on top of the current params before the search keyword is
    // cleared, so a keyword in the payload cannot survive.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
navigationToken.toStoreFilterParams(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params))
.copy(searchKeyword = ""),
)
}

private fun shopStoresPageLambda132Lambda131Lambda124(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Replaces only firstRegistrationTimeLabel, with "全部" as the fallback when the payload holds
    // no string, and clears the search keyword.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params).copy(
searchKeyword = "",
firstRegistrationTimeLabel = navigationToken.asString("全部"),
),
)
}

private fun shopStoresPageLambda132Lambda131Lambda125(
    params: MutableState<ShopCarQueryParams>,
    activePicker: String,
    listState: SmoothPagedListDataSource<*>,
    scope: kotlinx.coroutines.CoroutineScope,
    cards: MutableState<Any?>,
    brands: MutableState<Any?>,
    series: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaOptions: MutableState<Any?>,
    searchIndex: MutableIntState,
    saleState: androidx.compose.foundation.lazy.LazyListState,
    leadContentScroll: androidx.compose.foundation.ScrollState,
    brandsResponse: kotlin.Boolean,
    refreshing: MutableState<Any?>,
    loadError: MutableState<Any?>,
    batchCount: MutableIntState,
    fundSelectedCount: MutableIntState,
    evaluationType: MutableIntState,
    callAskSellMarket: MutableIntState,
    navigationToken: Any?,
): Unit {
    // Replaces only sellSortMode, with "最新上架" as the fallback, and clears the search keyword.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageReloadCars(
activePicker,
listState,
scope,
params,
cards,
brands,
series,
brandOptions,
areaOptions,
searchIndex,
saleState,
leadContentScroll,
brandsResponse,
refreshing,
loadError,
batchCount,
fundSelectedCount,
evaluationType,
callAskSellMarket,
cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda42(params).copy(
searchKeyword = "",
sellSortMode = navigationToken.asString("最新上架"),
),
)
}

private fun shopStoresPageLambda132Lambda131Lambda128(
    lastAskSellCloseClearAt: MutableLongState,
    navigationToken: Any?,
): Unit {
    // The payload is ignored. Only the moment of the event, in epoch milliseconds, is passed on.
    cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda91(
lastAskSellCloseClearAt,
System.currentTimeMillis(),
)
}

private fun shopStoresPageLambda132Lambda131Lambda129(
    lastAskSellCloseClearAt: MutableLongState,
    lastIgnoredOpenRequestId: MutableState<String>,
    navigationToken: Any?,
): Unit {
    // A payload that is not a map gives a null data map, so the id lookup runs on null.
    val data = navigationToken as? Map<String, Any?>
    val requestId = (data?.get("__routeTransitionRequestId")).asLong()
    // A zero id means the payload carried no route transition request.
    if (requestId != 0L) {
        // The press is cleared only for this request id, so a finished transition from an older
        // navigation cannot clear a newer press.
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageClearNavigationPress(
lastAskSellCloseClearAt,
lastIgnoredOpenRequestId,
requestId,
)
    }
}

fun shopStoresPageLambda140Lambda139(
    wizardToken: String,
    selectedBottom: MutableIntState,
    wizard: MutableState<AskSellState>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The ask-sell listeners each first switch to preview tab 1 so the form is visible, then write
    // the result into the form state under wizardToken.
    val disposable1 = cn.valrorio.common.utils.EventUtil.on("stores.carSystem") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(
wizardToken,
selectedBottom,
1,
)
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageUpdateAskSellState(
wizardToken,
wizard,
payload.toAskSellCarSystemState(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda69(wizard)),
)
    }
    val disposable2 = cn.valrorio.common.utils.EventUtil.on("stores.licenseAttribution") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
        // Routed through the license-attribution helper, which may also fill the car location when
        // that is still empty.
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageApplyLicenseAttribution(
wizard,
wizardToken,
payload,
)
    }
    val disposable3 = cn.valrorio.common.utils.EventUtil.on("stores.carLocation") { payload ->
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageApplyCarLocation(wizard, wizardToken, payload)
    }

    // Handle events that were posted before the subscriptions above existed.
    listOf(
        "stores.carSystem",
        "stores.licenseAttribution",
        "stores.carLocation"
    ).forEach { table ->
        val payload = EventUtil.consumeSticky(table) ?: return@forEach
        // Each sticky branch repeats its live listener exactly, tab switch included, so a result
        // that arrived early has the same effect as one that arrives live.
        when (table) {
            "stores.carSystem" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageUpdateAskSellState(
wizardToken,
wizard,
payload.toAskSellCarSystemState(cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda69(wizard)),
)
            }
            "stores.licenseAttribution" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageApplyLicenseAttribution(
wizard,
wizardToken,
payload,
)
            }
            "stores.carLocation" -> {
                shopStoresPageSelectPreviewTab(wizardToken, selectedBottom, 1)
                shopStoresPageApplyCarLocation(wizard, wizardToken, payload)
            }
        }
    }

    // Returns a disposal result built from the three listener handles, so all three subscriptions
    // end together.
    return cn.valrorio.shop.pages.shop.stores.stores.ShopStoresPageLambda140Lambda139OnDispose(
disposable1,
disposable2,
disposable3,
)
}

fun shopStoresPageLambda149Lambda148(scrollState: ScrollState): Float {
    // Maps the first 120 pixels of scroll onto 0..1. For example, scroll 0 gives 0, 60 gives 0.5,
    // and 120 or more stays at 1.
    return (scrollState.value / 120f).coerceIn(0f, 1f)
}

@Composable
fun BoxScope.shopStoresPageLambda236Lambda211Lambda210(
    leadCardCollapseProgress: ScrollState,
    activePicker: MutableState<String>,
    batchCount: MutableIntState,
    pendingDeleteId: MutableIntState,
    callAskSellMarket: MutableState<Any?>,
    brandOptions: MutableState<Any?>,
    areaIndex: MutableIntState,
    wizardToken: String,
    listState: SmoothPagedListDataSource<*>,
    searchIndex: MutableIntState,
    brandsResponse: Boolean,
    cards: List<Any?>,
    saleState: LazyListState,
    leadContentScroll: ScrollState,
    evaluationType: MutableState<Any?>,
    scope: CoroutineScope,
    pendingDeleteChip: MutableIntState,
    onFilter: (Any?, Any?) -> Unit,
    lastBackPressAt: MutableLongState,
    startedAt: Long,
    carsResponse: Int,
    lastAskSellCloseClearAt: MutableState<Any?>,
    closeActiveSellSubPanel: MutableState<Any?>,
    closeSellSubPanels: () -> Unit,
    refreshing: MutableState<Any?>,
    datePicker: DatePickerController,
    fundSelectedCount: MutableState<Any?>,
    leadChipEditState: MutableState<Any?>,
    askSellState: MutableState<Any?>,
    leadChipActionLabel: MutableIntState,
    previewActionLabel: MutableState<Any?>,
    previewItemId: MutableState<Any?>,
    leadChipActionAlert: State<Any?>,
    enterPreviewContent: MutableState<Any?>,
    animationTarget: MutableState<Any?>,
    lastAskSellCloseAt: MutableLongState,
    colorPicker: ColorPickerController,
): Unit {
    // Wraps the content in a full-size BoxWithConstraints and forwards every parameter unchanged
    // and in the same order.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        cn.valrorio.shop.pages.shop.stores.stores.shopStoresPageLambda236Lambda211Lambda210Lambda209(
leadCardCollapseProgress,
activePicker,
batchCount,
pendingDeleteId,
callAskSellMarket,
brandOptions,
areaIndex,
wizardToken,
listState,
searchIndex,
brandsResponse,
cards,
saleState,
leadContentScroll,
evaluationType,
scope,
pendingDeleteChip,
onFilter,
lastBackPressAt,
startedAt,
carsResponse,
lastAskSellCloseClearAt,
closeActiveSellSubPanel,
closeSellSubPanels,
refreshing,
datePicker,
fundSelectedCount,
leadChipEditState,
askSellState,
leadChipActionLabel,
previewActionLabel,
previewItemId,
leadChipActionAlert,
enterPreviewContent,
animationTarget,
lastAskSellCloseAt,
colorPicker,
)
    }
}

// Draws a store's header card: the store name, stock and sold counts, the portrait,
// and the contact buttons.
@Composable
internal fun ShopHeader(
    shop: Shop?,
    stockCount: Int,
    soldCount: Int,
    onPortraitClick: () -> Unit,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    onMarketPhoneClick: () -> Unit
) {
    // 没有公司信息时，头部更矮一些
    val minHeight = if (shop?.corpName.isNullOrBlank()) 95.dp else 105.dp
    // The outer minimum is always 10dp taller than the card's, which matches the card's 10dp top
    // offset. A company line adds 10dp to both values.
    val headCardMinHeight = if (shop?.corpName.isNullOrBlank()) 85.dp else 95.dp

    // The layers overlap in this box: the white text card is at the back, the portrait sits at
    // top-right over it, and the contact buttons sit under the portrait.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        contentAlignment = Alignment.TopStart
        ) {

        // ✅ 只负责文字区域
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 10.dp)
                .fillMaxWidth()
                .heightIn(min = headCardMinHeight)
                .clip(
                    RoundedCornerShape(
                        topStart = 15.dp,
                        topEnd = 15.dp
                    )
                )
                .background(colorResource(R.color.color_FFFFFF))
                .padding(
                    start = 15.dp,
                    top = 14.dp,
                    end = 120.dp,
                    bottom = 8.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Receives the shop as it is, possibly null. storeNameOrDefault supplies the text in
            // that case.
            AutoSizeStoreName(
                text = shop.storeNameOrDefault(),
                color = colorResource(R.color.color_000000),
                modifier = Modifier.fillMaxWidth()
            )

            // 只有 corpName 不为空时，才显示这一行
            if (!shop?.corpName.isNullOrBlank()) {
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.qi),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(
                        text = shop?.corpName ?: "",
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }

            // 在售/已售（留在文字容器内即可）
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A count of zero or less shows "暂无在售车辆" instead of a number.
                Text(
                    text = if (stockCount > 0) "在售${stockCount}辆" else "暂无在售车辆",
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )

                // 市场不显示
                if (!(shop?.market ?: false)) {
                    // The sold count appears only when it is positive and the shop allows it with
                    // showSoldCount. Otherwise the line reads "欢迎咨询". Market stores skip this line
                    // entirely.
                    Text(
                        text = if (soldCount > 0 && shop?.showSoldCount == true) "已售${soldCount}辆" else "欢迎咨询",
                        modifier = Modifier.padding(start = 10.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(12f).sp
                    )
                }
            }

        }

        // ✅ 头像：右上角
        AsyncImage(
            model = shop?.storePortrait?.ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = -(5.dp))
                .padding(end = 20.dp)
                .size(55.dp)
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(onClick = onPortraitClick),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )

        // ✅ 三个按钮：右上角头像下面
        if (!(shop?.market ?: false)) {
            // The WeChat and call buttons need a non-market shop that is not null. While the shop
            // is still loading, neither buttons nor market phone are drawn.
            if (shop != null) {
                // At y = 60dp the row starts 10dp below the portrait, whose bottom edge is at -5 +
                // 55 = 50dp.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 60.dp)
                        .padding(end = 20.dp)
                        .height(25.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundImageButton(icon = R.drawable.shop_wx, onClick = onWxClick)

                    // A 12dp gap box holding a 0.5dp × 14dp vertical rule that separates the two
                    // buttons.
                    Box(
                        modifier = Modifier
                            .width(12.dp)
                            .height(25.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(14.dp)
                                .background(colorResource(R.color.color_DCDCDC))
                        )
                    }

                    RoundImageButton(icon = R.drawable.shop_call, onClick = onPhoneClick)
                }
            }

        } else if(shop?.market?:false) {
            if (shop?.market ?: false) {
                // Market stores show the market phone number and the report-line label instead of
                // the buttons. Tapping anywhere in the column calls onMarketPhoneClick.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 60.dp)
                        .padding(end = 20.dp) 
                        .clickable { onMarketPhoneClick() },
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.shop_call),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp)
                        )
                        Text(
                            text = shop?.marketPhone ?: "",
                            modifier = Modifier.padding(start = 4.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(11f).sp
                        )
                    }

                    Text(
                        text = "市场监督举报电话",
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(11f).sp
                    )
                }
            }

        }
    }

}

internal fun shopHeaderLambda254Lambda247Lambda246(function: () -> Unit): Unit {
    // Invokes the callback and returns Unit.
    function()
    return Unit
}

internal fun shopHeaderLambda254Lambda251Lambda250(function: () -> Unit): Unit {
    // Invokes the callback and returns Unit.
    function()
    return Unit
}

@Composable
private fun RoundImageButton(icon: Int, onClick: () -> Unit) {
    val width = 40.dp
    val height = 25.dp
    // The WeChat icon draws at 23dp and every other icon at 20dp, all inside the same 40 × 25dp
    // tap area.
    val imageSize = if (icon == R.drawable.shop_wx) 23.dp else 20.dp
    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(imageSize))
    }
}

@Composable
internal fun StoreTabs(market: Boolean, current: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Market stores get two tabs (0 and 1) and other stores three (0 to 2). The market flag is
        // also passed as wide, which changes each button's width and press style.
        if (market) {
            StoreTabButton("在售车辆", 0, current, market, onChange)
            StoreTabButton("市场简介", 1, current, market, onChange)
        } else {
            StoreTabButton("在售", 0, current, market, onChange)
            StoreTabButton("收车", 1, current, market, onChange)
            StoreTabButton("商家", 2, current, market, onChange)
        }
    }
}

@Composable
private fun StoreTabButton(
    title: String,
    index: Int,
    current: Int,
    wide: Boolean,
    onClick: (Int) -> Unit,
) {
    // Wide buttons are at least 82dp and grow with their text. Narrow buttons are fixed at 55dp.
    // Both are 38dp tall, matching the strip.
    var modifier = (if (wide) Modifier.widthIn(min = 82.dp) else Modifier.width(55.dp)).height(38.dp)
    modifier = if (wide) {
        // Wide tabs use a plain clickable with 15dp side padding, so the ripple spans the padding
        // too.
        modifier.clickable(onClick = { onClick(index) }).padding(horizontal = 15.dp)
    } else {
        // In the narrow style the first tab gets the left-edge press shape, tight only on its
        // right side with 15dp of press padding. The other tabs are tight on both sides with none.
        val pressPosition = if (index == 0) PressPosition.Left else PressPosition.Normal
        val pressSides = if (index == 0) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right)
        val pressHorizontalPadding = if (index == 0) 15.dp else 0.dp

        modifier.pressEffectClickable(
            position = pressPosition,
            tightSides = pressSides,
            pressHorizontalPadding = pressHorizontalPadding,
            pressColor = Color.Transparent,
            onClick = { onClick(index) },
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = colorResource(if (current == index) R.color.color_000000 else R.color.color_606060),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (current == index) FontWeight.Bold else FontWeight.Normal,
        )
        // Indicator bar under the title, highlighted for the selected tab
        Box(
            modifier = Modifier.padding(top = 4.dp)
                .size(width = if (wide) 42.5.dp else 30.dp, height = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (current == index) Color(0xFFC40000) else colorResource(R.color.color_FFFFFF)),
        )
    }
}

/*
 * The parent consumes upward scrolls before the child list until it reaches its end,
 * and consumes downward scroll left over by the child until it is back at the top.
 */
@Composable
private fun rememberParentFirstNestedScroll(
    parentScrollState: ScrollState,
    childListState: LazyListState,
): NestedScrollConnection {
    // Remembered per pair of states, so the same connection object lives across recompositions
    // until either state changes.
    return remember(parentScrollState, childListState) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // A negative y means content is moving toward the end. For example, with
                // available.y = -30 and the parent at 100 of max 120, dispatchRawDelta(30)
                // consumes 20, so -20 is reported and the list receives the other -10.
                return if (available.y < 0f && parentScrollState.value < parentScrollState.maxValue) {
                    val delta = available.y
                    // ScrollState grows with a positive delta while the gesture reports negative
                    // y, so the sign is flipped going in and again coming out.
                    val consumed = -parentScrollState.dispatchRawDelta(-delta)
                    Offset(0f, consumed)
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only leftover downward scroll is taken, once the list has reached its own top.
                // For example, with 50 left over and the parent at 30, dispatchRawDelta(-50)
                // consumes 30 and the parent ends at 0.
                return if (available.y > 0f && parentScrollState.value > 0) {
                    val delta = available.y
                    val consumed = -parentScrollState.dispatchRawDelta(-delta)
                    Offset(0f, consumed)
                } else {
                    Offset.Zero
                }
            }
        }
    }
}

@Composable
private fun StockContent(smoothList: SmoothPagedListDataSource<ShopCar>,
    requestPage: suspend (Int) -> SmoothPagedListPage<ShopCar>,
                 onPageLoaded: (Int, SmoothPagedListPage<ShopCar>) -> Unit, condition: StoreCondition,
                 searchText: String, selectedItems: List<StoreSelectedItem>,
                 loading: Boolean,//是否正在加载
                 showGoTop: Boolean,//显示返回顶部
                 listState: LazyListState, parentScrollState: ScrollState,
                 selectedScroll: ScrollState,//已选筛选标签的横向滚动
                 onSearchTextChange: (String) -> Unit,
                 onSearch: () -> Unit,
                 onClearSelected: () -> Unit, onRemoveSelected: (Int) -> Unit,
                 onBrandClick: () -> Unit, onCarportClick: () -> Unit,
                 onPriceClick: () -> Unit, onSortClick: () -> Unit,
                 onFilterClick: () -> Unit, onCarClick: (ShopCar) -> Unit,
                 fuzzyPriceType: Int,
                 pendingShakeKey: String,
                 navigationPressedKey: String,
                 returnShakeSignal: Long,
                 onShakeEnd: () -> Unit,
                 ) {
    val scope = rememberCoroutineScope()
    // The same parent-first connection as the form tab, so the header collapses before the car
    // list starts to scroll.
    val nestedScrollConnection = rememberParentFirstNestedScroll(parentScrollState, listState)

    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(id = R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

                // 已选车型时显示“全部”
                if (condition.carport.isNotEmpty()) {
                    SelectorItem("全部", onCarportClick,true)
                }

                // 车型
                SelectorItem("车型", onBrandClick,condition.carport.isEmpty(),)

                // 价格
                SelectorItem("价格", onPriceClick)

                // 排序
                SelectorItem("排序", onSortClick)

                // 筛选
                SelectorItem("筛选", onFilterClick)

                // Pressing enter and the key-down callback both run the same search.
                SearchInputBar(
                    text = searchText,
                    onValueChange = onSearchTextChange,
                    placeholder = "搜索",
                    onEnter = { onSearch() },
                    onKeyDown = { onSearch() }, modifier = Modifier.weight(1f).padding(start = 10.dp,end = 15.dp),
                )
            }

            HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
            // The chip strip and its clear button exist only while at least one filter is
            // selected.
            if (selectedItems.isNotEmpty()) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(color = colorResource(id = R.color.color_F0F0F0))  ,
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .horizontalScroll(selectedScroll)
                            .padding(end=35.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // 选中项列表
                        selectedItems.forEachIndexed { index, item ->
                            SelectedFilterTag(
                                item = item,
                                onClick = { onRemoveSelected(index) }
                            )
                        }
                      Spacer(modifier = Modifier.width(10.dp))
                    }

                    Box(modifier = Modifier.align(Alignment.CenterEnd).size(30.dp, 30.dp).background(colorResource(id = R.color.color_F0F0F0)).clickable(onClick = { onClearSelected() }), contentAlignment = Alignment.Center){
                        Image(
                            painter = painterResource(R.drawable.delete_old),
                            modifier = Modifier.size(14.dp),
                            contentDescription = null,
                        )
                    }


                }

            }


            // The list does its own paging through requestPage and onPageLoaded. nestedScroll
            // makes the page header take scroll first.
            SmoothPagedList(
                data = smoothList,
                requestNextPage = requestPage,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .nestedScroll(nestedScrollConnection)//父区优先消费滚动
                    .background(colorResource(R.color.color_FFFFFF)),
                listState = listState,
                enableRefresh = true,
                emptyMinHeight = 300.dp,
                skeletonItemHeight = 124.dp,
                showBottomRefreshText = true,
                enableLoadMore = true,
                onPageLoaded = onPageLoaded,
                skeletonType = SmoothPagedListSkeletonType.VEHICLE,
                refreshTextList = listOf("正在拼命拉取...","-- 没有更多了 --"),
                listFoot = {
                }, item = { index, car ->
                    val carCompose: @Composable () -> Unit = {
                        VehicleListItem(
                            vehicle = car,
                            index = index,
                            onClick = onCarClick,
                            fuzzyPriceType = fuzzyPriceType,
                            isNavigationPressedHighlight = navigationPressedKey == stockCarKey(car, index),
                        )
                    }
                    if (pendingShakeKey == stockCarKey(car, index)) {
                        ShakeItem(
                            modifier = Modifier.fillMaxWidth(),
                            shakeSignal = returnShakeSignal,
                            onEnd = onShakeEnd,
                        ) {
                            carCompose()
                        }
                    } else {
                        carCompose()
                    }
                },
                emptyContent = {
                    Box(modifier = Modifier.fillMaxSize().height(300.dp)  // 确保足够高度显示空状态
                    ,contentAlignment = Alignment.Center) {
                        EmptyView(loading = loading)
                    }
                },
            )
        }

        // The back-to-top button launches two coroutines, so the page jump and the list animation
        // run at the same time instead of one after the other.
        if (showGoTop) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 62.dp)
                    .navigationBarsPadding()
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        scope.launch {
                            parentScrollState.scrollTo(0)
                        }
                        scope.launch {
                            listState.animateScrollToItem(0)
                        }
                    }
            )
        }
    }
}

@Composable
private fun SelectedFilterTag(item: StoreSelectedItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Multiple values in a chip are joined with spaces and cut with an ellipsis past 180dp.
        // The close image is decorative, and tapping anywhere on the chip removes it.
        Text(
            text = item.value.joinToString(" "),
            fontSize = getDisplayService().getFontSize(11F).sp,
            color = colorResource(R.color.color_000000),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 180.dp)
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

@Composable
private fun EmptyStock(loading: Boolean) {
    // Fixed 420dp column that shows a spinner while loading and the no-data image otherwise.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color(0xFFC40000),
                strokeWidth = 2.dp
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier.size(125.dp)
            )
        }
    }
}

@Composable
internal fun AskSellContent(
    state: AskSellState,
    parentScrollState: ScrollState,
    onChange: (AskSellState) -> Unit,
    onPreviewWx: (String) -> Unit,
    onCarSystemClick: () -> Unit,
    onFirstLicenceDateClick: () -> Unit,
    onCarColorClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit,
    onCarLocationClick: () -> Unit,
    onSubmit: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Uses the same parent-first scroll as the stock tab, so switching tabs feels the same.
    val nestedScrollConnection = rememberParentFirstNestedScroll(parentScrollState, listState)
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
            .background(colorResource(R.color.color_FFFFFF))
            .pointerInput(focusManager) {
                awaitEachGesture {
                    handleFocusGesture(focusManager)
                }
            }
    ) {
        askSellContentItems(
            state = state,
            onCarSystemClick = onCarSystemClick,
            onFirstLicenceDateClick = onFirstLicenceDateClick,
            onChange = onChange,
            onCarColorClick = onCarColorClick,
            onLicenseAttributionClick = onLicenseAttributionClick,
            onCarLocationClick = onCarLocationClick,
            onPreviewWx = onPreviewWx,
            onSubmit = onSubmit
        )
    }
}

// A clickable row that shows a label on the left and a value on the right
// with an icon, and a divider below it. The "请选择" placeholder value is
// drawn grey and normal weight, any other value black and bold.
@Composable
internal fun FormLine(
    label: String,
    value: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = { onClick() })
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_000000)
        )
        // The value column is fixed at 210dp, so long labels and values never overlap. Values wrap
        // to two lines, then end with an ellipsis.
        Row(
            modifier = Modifier.width(210.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            Text(
                text = value,
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(if (value == "请选择") R.color.color_A9A9A9 else R.color.color_000000),
                fontWeight = if (value == "请选择") FontWeight.Normal else FontWeight.Bold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                modifier = Modifier.padding(start = 8.dp),
                iconColor = colorResource(R.color.color_000000)
            )
        }

    }
    // The divider sits outside the padded row, so it runs edge to edge under the 15dp inset text.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

// A labelled text field row with an optional required marker, an optional
// suffix, and a divider beneath it.
@Composable
private fun InputLine(
    label: String,
    value: String,
    placeholder: String,
    required: Boolean = false,
    suffix: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            if (required) {
                Text(
                    text = "*",
                    modifier = Modifier.padding(start = 3.dp),
                    color = Color(0xFFC40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is 120dp wide and right-aligned. Done is the IME action, and the keyboard
            // type comes from the caller, for example Decimal for mileage.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.width(120.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.End
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            )
            // A blank suffix draws nothing, so no empty 6dp gap is left behind.
            if (suffix.isNotBlank()) {
                Text(
                    text = suffix,
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

// Name label, nickname field (at most 9 characters) and the gender choices, followed by a divider.
@Composable
internal fun NameSexLine(state: AskSellState, onChange: (AskSellState) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "怎么称呼您",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
            )
            Text(
                text = "*",
                modifier = Modifier.padding(start = 3.dp),
                color = Color(0xFFC40000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        val textStyle = TextStyle(
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.Start
        )
        val keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Done,
        )
        BasicTextField(
            value = state.nickname,
            onValueChange = { onChange(state.copy(nickname = it.take(9))) },
            modifier = Modifier
                .padding(start = 10.dp)
                .width(95.dp),
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { innerTextField ->
                if (state.nickname.isBlank()) {
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(15f).sp,
                        textAlign = TextAlign.Start,
                    )
                }
                innerTextField()
            }
        )

        Spacer(modifier = Modifier.weight(1f))

        // The stored value is the code "男" or "女" while the label shows the courtesy title.
        // Tapping the selected option sends the same code again, so the choice cannot be cleared.
        SexButton("男", "先生", state.sex) { onChange(state.copy(sex = it)) }
        SexButton("女", "女士", state.sex) { onChange(state.copy(sex = it)) }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun SexButton(code: String, text: String, current: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 12.dp)
            .clickable {
                onChange(code)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = if (current == code) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(id = if (current == code) R.color.color_454545 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (current == code) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
internal fun PhoneWxToggleLine(
    state: AskSellState,
    onChange: (AskSellState) -> Unit,
) {
    // Keyed on both state and onChange, so the lambda always copies the latest form and never
    // sends back an older snapshot.
    val onPhoneChange = remember(state, onChange) {
        { v: String ->
            // 手机号仅允许数字，最多 11 位
            val digits = v.filter { it.isDigit() }
            // For example, "12a3" becomes "123". Anything past 11 digits is dropped.
            onChange(state.copy(phone = digits.take(11)))
        }
    }
    // Flips hadWx. The form shows the WeChat row only while this flag is set.
    val onToggleWx = remember(state, onChange) {
        { onChange(state.copy(hadWx = !state.hadWx)); Unit }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "您的手机号",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            Text(
                text = "*",
                modifier = Modifier.padding(start = 3.dp),
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
            )
        }

        BasicTextField(
            value = state.phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.padding(start = 10.dp).width(100.dp),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Start,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            decorationBox = { inner ->
                if (state.phone.isBlank()) {
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.Start,
                    )
                }
                inner()
            },
        )

        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier.padding(start = 12.dp).clickable(onClick = onToggleWx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(
                    id = if (state.hadWx) R.drawable.toggle_check else R.drawable.toggle_bg,
                ),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
            Text(
                text = "给微信号",
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(
                    id = if (state.hadWx) R.color.color_454545 else R.color.color_A9A9A9,
                ),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (state.hadWx) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }

    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC),
    )
}

@Composable
internal fun WxLine(
    state: AskSellState, onChange: (AskSellState) -> Unit,
    onPreviewWx: (String) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()

    // Lets the user pick one image and stores it as the WeChat QR code.
    fun chooseAndUpload() {
        // Asks for a single image. An empty selection, such as a cancel, returns without touching
        // the form.
        Uni.chooseImage(1) { uris ->
            val uri = uris.firstOrNull() ?: return@chooseImage
            coroutineScope.launch {
                // A newly picked image replaces wx and leaves hadWx as it is.
                onChange(state.copy(wx = uri))
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // With no image yet, a tap goes straight to the picker. Otherwise an action
                    // sheet offers re-upload (index 0) or preview (index 1), and any other tap
                    // result does nothing.
                    if (state.wx.isBlank()) {
                        chooseAndUpload()
                    } else {
                        Uni.showActionSheet(
                            listOf("重新上传", "预览")
                        ) { result ->
                            if (result.tapIndex == 0) {
                                chooseAndUpload()
                            } else if (result.tapIndex == 1) {
                                onPreviewWx(state.wx)
                            }
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "微信号",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp
            )
            Text(
                text = "(点击上传微信二维码",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp
            )
            if (state.wx.isBlank()) {
                Image(
                    painter = painterResource(id = R.drawable.menu_scan_wx),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 5.dp)
                        .size(20.dp)
                )
            } else {
                AsyncImage(
                    model = state.wx,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 5.dp)
                        .size(20.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                text = ")",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp
            )
        }
        BasicTextField(
            value = state.wechat,
            onValueChange = { value ->
                val filterText = value.filterNotChinese().take(20)
                if (filterText != value.take(20)) {
                    Uni.showToast("微信号不支持中文")
                }
                onChange(state.copy(wechat = filterText))
            },
            modifier = Modifier
                .width(120.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decoration layout: the hint fills the flexible space on the right, the typed
                    // text sits in a fixed 40dp box, and a 20dp indicator shows the hadWx state.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        if (state.wechat.isBlank()) {
                            Text(
                                "请输入微信号，微信号电话只能有一个",
                                color = colorResource(R.color.color_999999),
                                fontSize = displayService.getFontSize(15f).sp
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                    ) {
                        innerTextField()
                    }
                    Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.CenterEnd) {
                        if (state.hadWx) {
                            Image(
                                painter = painterResource(id = R.drawable.mk2_on),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.mk2_off),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

// Decoration for the WeChat field: shows a right-aligned hint while the field is empty.
@Composable
private fun wxLineContent(state: AskSellState, inner: @Composable () -> Unit) {
    if (state.wechat.isBlank()) {
        Text(
            text = "填写微信号",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
    }
    inner()
}

@Composable
internal fun RemarkBox(value: String, onChange: (String) -> Unit) {
    val textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(13f).sp)
    // Fixed 92dp grey box with a placeholder while empty. It sets no length limit itself;
    // askSellItems cuts the text to 500 characters.
    BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp).fillMaxWidth().height(92.dp).clip(RoundedCornerShape(3.dp)).background(colorResource(R.color.color_F0F0F0)).padding(horizontal = 10.dp, vertical = 8.dp), textStyle = textStyle, decorationBox = { inner ->
        if (value.isBlank()) Text("填写备注说明", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(13f).sp)
        inner()
    })
}

/**
 * Returns the message of the first failed rule in the order of the form, or "" when all pass.
 * Callers treat a blank string as valid and show only one message at a time.
 */
internal fun validateAskSell(form: AskSellState): String = when {
    form.carBrandId.trim().isBlank() -> "请选择车型"
    form.firstLicenceDate.trim().isBlank() -> "请选择首次上牌"
    form.vehicleMileage.trim().isBlank() -> "请输入表显里程"
    form.carColor.trim().isBlank() -> "请选择外观/内饰颜色"
    form.licenseAttribution.trim().isBlank() -> "请选择车牌归属地"
    form.carLocation.trim().isBlank() -> "请选择车辆所在地"
    form.nickname.trim().isBlank() -> "请输入您的称呼"
    // Contact needs at least one of phone, WeChat id or WeChat QR image. Any of them alone passes
    // this rule.
    form.phone.trim().isBlank() && form.wechat.trim().isBlank() && form.wx.trim().isBlank() -> "请输入您的手机号或微信"
    // A phone, when given, must be 11 digits, starting with 1 and then a digit from 3 to 9. For
    // example, "12…" fails on the second digit.
    form.phone.trim().isNotBlank() && !Regex("^1[3-9][0-9]{9}$").matches(form.phone.trim()) -> "请输入正确的手机号"
    else -> ""
}

// Keeps digits and a single dot with at most two decimals, capped at 200.
internal fun String.filterMileage(): String {
    // Trace: "1a2.3.45" becomes "12.3.45", the first dot is kept, and the later digits are cut to
    // two, giving "12.34". ".5" becomes "0.5", and "250" becomes "200". A trailing "12." is kept
    // so the user can keep typing.
    var next = replace("[^0-9.]".toRegex(), "")
    val dotIndex = next.indexOf('.')
    if (dotIndex >= 0) {
        next = next.substring(0, dotIndex) + "." + next.substring(dotIndex + 1).replace(".", "").take(2)
    }
    if (next.startsWith(".")) {
        next = "0$next"
    }
    return if ((next.toDoubleOrNull() ?: 0.0) > 200.0) "200" else next
}

// Removes CJK characters.
private fun String.filterNotChinese(): String {
    return replace("[\\u4E00-\\u9FA5]".toRegex(), "")
}

private fun Any?.toAskSellCarSystemState(base: AskSellState): AskSellState {
    // A payload that is not a map returns the current form unchanged.
    val item = asMap() ?: return base
    val driveText = item["qudongfangshi"].asString(item["driveMode"].asString())
    // Drive text is matched by substring in the order 前驱, 后驱, 四驱. Text that matches none keeps the
    // earlier driveMode instead of clearing it.
    val mappedDrive = when {
        driveText.contains("前驱") -> "前驱"
        driveText.contains("后驱") -> "后驱"
        driveText.contains("四驱") -> "四驱"
        else -> base.driveMode
    }
    // Each name part tries its primary key first and then the alternate keys, so payloads from
    // either key scheme fill the same fields.
    val brand = item["brandName"].asString().ifBlank { item["brand"].asString() }
    val series = item["seriesName"].asString()
        .ifBlank { item["series"].asString(item["chexi"].asString()) }
    val model = item["modelName"].asString().ifBlank { item["chexing"].asString() }
    // Blank parts are dropped and runs of whitespace collapse to one space. For example, brand
    // "A", a blank series and model "B  C" give "A B C".
    val generatedSystem = listOf(brand, series, model)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace("\\s+".toRegex(), " ")
        .trim()
    return base.copy(
        carSystem = item["carSystem"].asString(generatedSystem).ifBlank { generatedSystem },
        carBrandId = item["carBrandId"].asString(item["pinpaiId"].asString()),
        carSeriesId = item["carSeriesId"].asString(item["chexiId"].asString()),
        carId = item["carId"].asString(item["chexingId"].asString(item["modelId"].asString())),
        carMotor = item["carMotor"].asString(),
        carGearbox = item["carGearbox"].asString(),
        environmentalStandard = item["huanbaobiaozhun"].asString(item["environmentalStandard"].asString()),
        driveMode = mappedDrive,
        zuoweishu = item["zuoweishu"].asString(item["zuowei"].asString())
    )
}

private fun String.toLocationRouteMap(): Map<String, Any?> {
    // "P-C" yields province P and city C after shortening. Input without a dash, such as "P",
    // gives the province as the city too.
    val parts = trim().split("-")
    val province = parts.getOrElse(0) { "" }.toShortLocationName()
    val city = parts.getOrElse(1) { "" }.toShortLocationName().ifBlank { province }
    return mapOf(
        "province" to province,
        "city" to city
    )
}

private fun Any?.toLocationText(): String {
    // A non-map payload is treated as a "province-city" string. A map is read through its province
    // and city keys.
    val item = asMap() ?: return asString().toShortLocationText()
    val province = item["province"].asString().toShortLocationName()
    val city = item["city"].asString().toShortLocationName()
    // Resolution: both blank gives "", the same value or a blank city gives the province alone, a
    // blank province gives the city alone, and otherwise "province-city".
    return when {
        province.isBlank() && city.isBlank() -> ""
        province == city || city.isBlank() -> province
        province.isBlank() -> city
        else -> "$province-$city"
    }
}

/**
 * The same resolution rules as toLocationText, applied to a dashed string. For example, "P-P"
 * collapses to "P".
 */
private fun String.toShortLocationText(): String {
    val parts = trim().split("-")
    val province = parts.getOrElse(0) { "" }.toShortLocationName()
    val city = parts.getOrElse(1) { "" }.toShortLocationName()
    return when {
        province.isBlank() && city.isBlank() -> ""
        province == city || city.isBlank() -> province
        province.isBlank() -> city
        else -> "$province-$city"
    }
}

internal fun List<String>.withAllOption(): List<String> {
    // "全部" is put first only when the source lacks it. Blank and repeated items are dropped. For
    // example, ["B", "", "A", "B"] gives ["全部", "B", "A"], while ["A", "全部"] keeps that order.
    return buildList {
        if (!this@withAllOption.contains("全部")) add("全部")
        this@withAllOption.forEach { item -> if (item.isNotBlank() && !contains(item)) add(item) }
    }
}

fun noOpAction() { }

fun ignoreStoreEvent(type: String, data: Map<String, Any?>) { }

/**
 * Returns the same key that storePreviewShakeKey builds, typed as Any.
 */
fun previewShakeKey(car: ShopCar): Any = car.storePreviewShakeKey()

// Restores the last selected preview tab for this store from the cache.
fun previewTabState(cacheKey: String): MutableIntState =
    mutableIntStateOf(StorePreviewTabCache.get(cacheKey))

/**
 * Plain accessors that read or write one state value each, with no checks or side effects.
 */
private fun previewTab(previewTabState: MutableIntState): Int = previewTabState.intValue

private fun setRefreshing(refreshingState: MutableState<Boolean>, value: Boolean) {
    refreshingState.value = value
}

private fun loadingMore(loadingMoreState: MutableState<Boolean>): Boolean = loadingMoreState.value

private fun setLoadingMore(loadingMoreState: MutableState<Boolean>, value: Boolean) {
    loadingMoreState.value = value
}

private fun emptyVisible(emptyVisibleState: MutableState<Boolean>): Boolean = emptyVisibleState.value

private fun setEmptyVisible(emptyVisibleState: MutableState<Boolean>, value: Boolean) {
    emptyVisibleState.value = value
}

private fun selectedIndex(selectedIndexState: MutableIntState): Int = selectedIndexState.intValue

private fun visibleCount(visibleCountState: MutableIntState): Int = visibleCountState.intValue

private fun appliedQueryParams(
    appliedQueryParamsState: MutableState<ShopCarQueryParams>,
): ShopCarQueryParams = appliedQueryParamsState.value

private fun lastQueryKey(lastQueryKeyState: MutableState<String>): String = lastQueryKeyState.value

private fun sticky(stickyState: MutableState<Boolean>): Boolean = stickyState.value

private fun setSticky(stickyState: MutableState<Boolean>, value: Boolean) {
    stickyState.value = value
}

private fun askSellVisible(askSellVisibleState: MutableState<Boolean>): Boolean = askSellVisibleState.value

private fun setAskSellVisible(askSellVisibleState: MutableState<Boolean>, value: Boolean) {
    askSellVisibleState.value = value
}

private fun askSellSubmitting(askSellSubmittingState: MutableState<Boolean>): Boolean =
    askSellSubmittingState.value

private fun setAskSellSubmitting(askSellSubmittingState: MutableState<Boolean>, value: Boolean) {
    askSellSubmittingState.value = value
}

private fun shareVisible(shareVisibleState: MutableState<Boolean>): Boolean = shareVisibleState.value

private fun setShareVisible(shareVisibleState: MutableState<Boolean>, value: Boolean) {
    shareVisibleState.value = value
}

private fun previewKey(previewKeyState: MutableState<String>): String = previewKeyState.value

private fun lastLoadedAt(lastLoadedAtState: MutableLongState): Long = lastLoadedAtState.longValue

private fun lastRefreshKey(lastRefreshKeyState: MutableState<String>): String = lastRefreshKeyState.value

private fun lastRefreshAt(lastRefreshAtState: MutableLongState): Long = lastRefreshAtState.longValue

fun isHeaderCollapsed(
    scrollState: ScrollState,
    listState: LazyListState,
): Boolean {
    // True once the page has scrolled at all, once the list has passed its first item, or once the
    // first item has scrolled more than 140 pixels. For example, offset 100 on item 0 with no page
    // scroll counts as expanded.
    return scrollState.value > 0 ||
        listState.firstVisibleItemIndex > 0 ||
        listState.firstVisibleItemScrollOffset > 140
}

private fun selectPreviewTab(cacheKey: String, previewTabState: MutableIntState, index: Int) {
    // A negative index is clamped to 0. The cache gets the value read back from the state, so both
    // always hold the same tab.
    setPreviewTab(previewTabState, index.coerceAtLeast(0))
    StorePreviewTabCache.set(cacheKey, previewTab(previewTabState))
}

private fun clearNavigationPress(
    activePressId: MutableLongState,
    selectedNav: MutableState<String>,
    pressId: Long
) {
    // Only the press that is still active can be cleared. A stale id returns without touching the
    // highlight.
    if (activePressId.longValue != pressId) {
        return
    }
    selectedNav.value = ""
    activePressId.longValue = 0L
}

private fun openCarDetails(
    pressId: Long,
    routePressId: Int,
    widecity: Boolean,
    cacheKey: String,
    scope: CoroutineScope,
    activePressId: MutableLongState,
    shop: MutableState<Shop?>,
    stockScrollState: ScrollState,
    listState: LazyListState,
    shakeBillId: MutableState<String>,
    highlightNav: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    car: ShopCar
) {
    // While a press is active, further taps are ignored, so a double tap cannot open two detail
    // pages.
    if (activePressId.longValue != 0L) {
        return
    }
    val fallbackStoreId = pressId.toInt()
    val selectedShop = shop.value
    // The selected shop's storeId is used when positive. Otherwise pressId cut to an Int is the
    // fallback.
    val routeStoreId = selectedShop?.storeId?.takeIf { it > 0 } ?: fallbackStoreId
    // Price masking uses routePressId as the fuzzy type before the car is sent to the route.
    val routeCar = car.applyFuzzyPrice(routePressId)
    val routeName: String
    val routeParams: Map<String, Any?>
    if (widecity) {
        val routeSbId = routeCar.citywideDetailId()
        // The citywide route needs only a positive sbId or billId. The store route below also
        // needs a positive store id. A missing id shows a toast and nothing changes.
        if (routeSbId <= 0) {
            Uni.showToast("车辆信息错误")
            return
        }
        routeName = "pages/discover/citywide/details/details"
        routeParams = mapOf(
            "id" to routeSbId,
            "car" to routeCar.toRouteMap(),
            "showShop" to false
        )
    } else {
        val routeSbId = routeCar.citywideDetailId()
        if (routeStoreId <= 0 || routeSbId <= 0) {
            Uni.showToast("车辆信息错误")
            return
        }
        routeName = "pages/shop/stores/details/details"
        routeParams = mapOf(
            "shop" to selectedShop.toDetailsRouteMap(routeStoreId),
            "bill" to routeCar.toRouteMap(routeStoreId),
            "storeId" to routeStoreId,
            "sbId" to routeSbId
        )
    }
    // The scroll position is saved before any state changes, so coming back can restore where the
    // user was.
    saveScrollPosition(cacheKey, stockScrollState, listState)
    val footprintBillId = car.storePreviewShakeKey()
    // nanoTime gives each press its own id. The same id is stored as active and sent along with
    // the route.
    val transitionRequestId = System.nanoTime()
    shakeBillId.value = footprintBillId
    highlightNav.value = footprintBillId
    activePressId.longValue = transitionRequestId
    // The shake key is cached under cacheKey so the shake can be found again after the page
    // returns.
    StorePreviewShakeCache.set(cacheKey, shakeBillId.value)
    scope.launch {
        // Let two frames pass, then navigate only if this press is still the active one.
        withFrameNanos { }
        withFrameNanos { }
        // A press that was cleared or replaced during the two frames does not navigate.
        if (activePressId.longValue != transitionRequestId) {
            return@launch
        }
        onNavigate(
            routeName,
            routeParams + mapOf("__routeTransitionRequestId" to transitionRequestId)
        )
    }
}

private fun submitAskSell(
    scope: CoroutineScope,
    shop: MutableState<Shop?>,
    askSellState: MutableState<AskSellState?>,
    cacheKey: String
) {
    // No shop or no form state returns silently, with no toast.
    val selectedShop = shop.value ?: return
    val validationMessage = validateAskSell(askSellState.value ?: return)
    if (validationMessage.isNotBlank()) {
        Uni.showToast(validationMessage)
        return
    }
    scope.launch {
        // The submission runs on IO with the form as it is when the IO block starts.
        val success = withContext(Dispatchers.IO) {
            submitAskSellSuccess(selectedShop, askSellState.value)
        }
        if (success) {
            Uni.showToast("咨询成功")
            // On success the form goes back to defaultAskSellState for the shop. A failure keeps
            // everything the user typed.
            updateAskSellState(cacheKey, askSellState, defaultAskSellState(selectedShop))
        } else {
            Uni.showToast("提交失败")
        }
    }
}

// Scrollable page body: the shop header, then a full-height panel with the tab strip
// and the content of the selected tab (stock, market, ask-sell or business).
@Composable
internal fun BoxWithConstraintsScope.ShopStoresPageBody(
    pageScrollState: ScrollState,
    shopState: MutableState<Shop?>,
    headerCountState: MutableIntState,
    otherCountState: MutableIntState,
    toastState: MutableState<String>,
    sortState: MutableState<Boolean>,
    tabState: MutableIntState,
    shopId: String,
    dataSource: SmoothPagedListDataSource<ShopCar>,
    selectedIndexState: MutableIntState,
    isOwner: Boolean,
    modules: List<String>,
    listState: LazyListState,
    contentScrollState: ScrollState,
    refreshingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    pageState: MutableIntState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    lastClickState: MutableLongState,
    clickInterval: Long,
    itemType: Int,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    onBack: () -> Unit,
    askSellState: MutableState<AskSellState>,
    datePickerController: DatePickerController,
    loadingState: MutableState<Boolean>,
    conditionState: MutableState<StoreCondition>,
    filterVisibleState: MutableState<Boolean>,
    countState: MutableIntState,
    keywordState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    showTitleState: State<Boolean>,
    pendingSearchState: MutableState<Boolean>,
    shareState: MutableState<Boolean>,
    updateTimeState: MutableLongState,
    colorPickerController: ColorPickerController,
) {
    // The tab panel is given the viewport height, so once the header has scrolled away the panel
    // fills the screen and the inner lists take over scrolling.
    val pageHeight = maxHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(pageScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(20.dp))
        // Each header callback is remembered on shopState, so a new lambda is made only when the
        // shop state object changes.
        ShopHeader(
            shopState.value,
            headerCountState.intValue,
            otherCountState.intValue,
            remember(shopState) { pickShopChange(shopState, toastState) },
            remember(shopState) { pickSortChange(shopState, sortState, toastState) },
            remember(shopState) { pickShopShare(shopState) },
            remember(shopState) { pickShopCall(shopState) },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(pageHeight)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StoreTabs(
                shopState.value?.market == true,
                tabState.intValue,
                remember(tabState, shopId) { pickTabChange(shopId, tabState) },
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Tab 0 is always stock. For market stores every other tab shows the market page.
                // For other stores tab 1 is the consultation form and the rest show the business
                // page.
                if (tabState.intValue == 0) {
                    StockContent(
                        dataSource,
                        remember(shopState, selectedIndexState, isOwner) {
                            pickStockSelect(shopState, loadingState, selectedIndexState, isOwner)
                        },
                        remember(dataSource, shopId) {
                            pickStockLoad(
                                dataSource, shopId, conditionState, filterVisibleState, countState,
                                headerCountState, otherCountState,
                            )
                        },
                        conditionState.value,
                        keywordState.value,
                        modules,
                        searchingState.value,
                        showTitleState.value,
                        listState,
                        pageScrollState,
                        contentScrollState,
                        remember { pickKeywordChange(keywordState) },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            pickSearch(
                                loadingState, keywordState, shopId, dataSource, coroutineScope, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            pickReset(
                                shopId, dataSource, coroutineScope, loadingState, keywordState, shopState,
                                refreshingState, searchingState, pendingSearchState, selectedIndexState,
                                listState, pageScrollState, isOwner, conditionState, filterVisibleState,
                                countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(
                            modules, shopId, shopState, refreshingState, selectedIndexState, dataSource,
                            coroutineScope, isOwner, listState, pageScrollState, pageState,
                        ) {
                            pickFilterChange(
                                modules, loadingState, shopId, dataSource, coroutineScope, keywordState,
                                shopState, refreshingState, searchingState, pendingSearchState,
                                selectedIndexState, listState, pageScrollState, isOwner, conditionState,
                                filterVisibleState, countState, headerCountState, otherCountState, pageState,
                            )
                        },
                        remember(shopState, coroutineScope, onNavigate) {
                            pickShare(
                                coroutineScope, shareState, shopState, loadingState, countState, onNavigate,
                                filterVisibleState,
                            )
                        },
                        remember(onNavigate) { pickConditionClick(onNavigate, conditionState, loadingState) },
                        remember(onNavigate) {
                            pickBrandClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(shopState, onNavigate) { pickShopClick(onNavigate, shopState, loadingState) },
                        remember(onNavigate) {
                            pickSeriesClick(onNavigate, conditionState, loadingState, filterVisibleState)
                        },
                        remember(
                            lastClickState, shopState, clickInterval, itemType, isOwner, shopId,
                            pageScrollState, listState, titleState, subtitleState, coroutineScope, onNavigate,
                        ) {
                            pickCarChange(
                                clickInterval, itemType, isOwner, shopId, coroutineScope, lastClickState,
                                shopState, pageScrollState, listState, titleState, subtitleState, onNavigate,
                            )
                        },
                        itemType,
                        titleState.value,
                        subtitleState.value,
                        updateTimeState.longValue,
                        remember(titleState, shopId) { pickTitleChange(shopId, titleState) },
                    )
                } else {
                    if (shopState.value?.market == true) {
                        ShopStoresComponentsMarketPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    } else if (tabState.intValue == 1) {
                        AskSellContent(
                            askSellState.value,
                            pageScrollState,
                            remember(askSellState, shopId) { pickAskChange(shopId, askSellState) },
                            remember { pickMessage(toastState) },
                            remember(tabState, shopId, onNavigate, askSellState) {
                                pickAskNavigate(
                                    onNavigate, shopId, tabState, askSellState, loadingState,
                                    filterVisibleState,
                                )
                            },
                            remember(datePickerController, askSellState, shopId) {
                                pickDate(datePickerController, askSellState, shopId)
                            },
                            remember(askSellState) { pickColor(colorPickerController, askSellState) },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                pickSubmit(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(tabState, shopId, onNavigate, askSellState, shopState) {
                                pickDismiss(askSellState, shopState, onNavigate, shopId, tabState)
                            },
                            remember(askSellState, shopState, coroutineScope, shopId) {
                                pickAskSave(askSellState, coroutineScope, shopState, shopId)
                            },
                        )
                    } else {
                        ShopStoresComponentsBusinessPage(
                            mapOf("shop" to shopState.value),
                            pageScrollState,
                            onBack,
                            onNavigate,
                        )
                    }
                }
            }
        }
    }
}

internal fun copyStorePortrait(shopState: MutableState<Shop>, portraitState: MutableState<String>) {
    // Only a non-blank portrait URL is copied, so a shop without a portrait leaves the earlier
    // text.
    val text = shopState.value?.storePortrait.orEmpty()
    if (text.isNotBlank()) setInputText(portraitState, text)
}

internal fun checkWxContact(shopState: MutableState<Shop>, phoneDialogState: MutableState<Boolean>, wxTextState: MutableState<String>) {
    val wx = shopState.value.wxText()
    // With no WeChat id on file the phone dialog opens instead. Otherwise the id is written to the
    // text state.
    if (wx.isBlank()) setPhoneDialogVisible(phoneDialogState, true) else setInputText(wxTextState, wx)
}

internal fun callPhoneContact(shopState: MutableState<Shop>) {
    val phone = shopState.value.phoneText()
    // phoneText tries the user's phone, then the owner's, then the market phone. When all are
    // blank a toast is shown instead of dialling.
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun callMarketPhone(shopState: MutableState<Shop>) {
    // Only the market phone is used here, with no fallback to the other numbers.
    val phone = shopState.value?.marketPhone.orEmpty()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

internal fun selectPreviewTabAction(cacheKey: String, tabState: MutableIntState, index: Int) = selectPreviewTab(cacheKey, tabState, index)

internal fun setSearchTextFromInput(searchState: MutableState<String>, text: String) = setSearchText(searchState, text)

/**
 * Trims the search text before it is used as the query key, so text made only of spaces searches
 * with an empty key.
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
        queryState.value.copy(key = searchTextValue(searchState).trim())
    )
}

/**
 * Passes every argument to resetQueryAndReload in the same order.
 */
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

/**
 * Passes every argument, with the chip index last, to removeSelectedItem.
 */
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

/**
 * Passes every argument to openBrandPicker in the same order.
 */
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
    // The list always holds "全部" along with the store's carport values. The choice comes back
    // under "stores.carport".
    val list = storeState.value.carport.withAllOption()
    if (list.isNotEmpty()) navigate("pages/book/common/search_selector/search_selector", mapOf("title" to "选择车辆", "list" to list, "value" to queryState.value.carport, "event" to "stores.carport"))
}

internal fun openStoreFilter(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // Opens the filter page focused on the price section. The type template comes from
    // storeCarType, and the choice comes back under "stores.filter".
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeState.value.toRouteMap(), "param" to queryState.value.toRouteMap(), "focus" to "价格", "carType" to storeCarType(queryState, carsState)))
}

internal fun openSortSelector(navigate: (String, Map<String, Any>) -> Unit, shopState: MutableState<Shop>, queryState: MutableState<ShopCarQueryParams>) {
    Uni.hideKeyboard()
    // Sort settings can be changed only when the store role is one of the two admin labels. The
    // choice comes back under "stores.sort".
    val admin = shopState.value?.storeRole == "管理员" || shopState.value?.storeRole == "管理者"
    navigate("pages/common/sort/sort", mapOf("event" to "stores.sort", "cur" to queryState.value.sort, "setSort" to admin))
}

internal fun openFilterWithoutFocus(navigate: (String, Map<String, Any>) -> Unit, storeState: MutableState<StoreCondition>, queryState: MutableState<ShopCarQueryParams>, carsState: MutableState<List<ShopCar>>) {
    Uni.hideKeyboard()
    // The same as openStoreFilter, except that no section is focused.
    navigate("pages/book/common/filter/filter", mapOf("event" to "stores.filter", "type" to "店铺", "condition" to storeState.value.toRouteMap(), "param" to queryState.value.toRouteMap(), "carType" to storeCarType(queryState, carsState)))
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

internal fun clearPreviewAndShake(cacheKey: String, previewState: MutableState<String>) {
    // Clears both the live preview text and the cached shake key, so a later return does not shake
    // the card again.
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

internal fun pickLicenseLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.licenseAttribution", askState.value.licenseAttribution.ifBlank { shopState.value.defaultStoreLocationText() })

internal fun pickCarLocation(askState: MutableState<AskSellState>, shopState: MutableState<Shop>, navigate: (String, Map<String, Any>) -> Unit, cacheKey: String, locationMenuState: MutableIntState) =
    openLocationPicker(navigate, cacheKey, locationMenuState, "stores.carLocation", askState.value.carLocation.ifBlank { shopState.value.defaultStoreLocationText() })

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
    // The picker closes before the agency request starts, so the dialog is gone while the result
    // is awaited.
    setPickerVisible(pickerState, false)
    applyAgency(scope, shopState, agencyFlagState, agencyTextState, refreshShopState)
}

internal fun hideFilterSheet(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideFilterSheetOnDismiss(filterState: MutableState<Boolean>) = setFilterVisible(filterState, false)

internal fun hideVipDialog(vipState: MutableState<Boolean>) = setVipDialogVisible(vipState, false)

internal fun hideVipDialogAndOpenPage(navigate: (String, Map<String, Any>) -> Unit, vipState: MutableState<Boolean>) {
    setVipDialogVisible(vipState, false)
    // The VIP dialog is closed before the VIP page opens with "up" set to 1.
    navigate("pages/payment/vip/vip", mapOf("up" to 1))
}

internal fun hidePhoneDialog(phoneState: MutableState<Boolean>) = setPhoneDialogVisible(phoneState, false)

internal fun hidePhoneDialogAndCall(phoneState: MutableState<Boolean>, shopState: MutableState<Shop>) {
    setPhoneDialogVisible(phoneState, false)
    // Same phone order and empty-number toast as callPhoneContact, after the dialog is hidden.
    val phone = shopState.value.phoneText()
    if (phone.isBlank()) Uni.showToast("暂无联系电话") else Uni.makePhoneCall(phone)
}

/**
 * A picked colour replaces only carColor and is saved through updateAskSellState under the cache
 * key.
 */
internal fun onCarColorPicked(askState: MutableState<AskSellState>, cacheKey: String, color: String) = updateAskSellState(cacheKey, askState, askState.value.copy(carColor = color))

@Composable
internal fun SelectorItem(
    text: String,
    onClick: () -> Unit,
    alignStart: Boolean = false
) {
    // alignStart gives the first item in a bar the left-edge press shape, tight only on the right
    // with a 15dp region. Other items are tight on both sides and centred.
    Row(
        modifier = Modifier
            .height(40.dp)
            .pressEffectClickable(
                position = if (alignStart) PressPosition.Left else PressPosition.Normal,
                tightSides = if (alignStart) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                regionWidth = if (alignStart) 15.dp else 0.dp,
                pressColor = Color.Transparent,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (alignStart) Arrangement.Start else Arrangement.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 3.dp)
                .size(10.dp)
        )
    }
}

private fun LazyListScope.askSellItems(
    state: AskSellState,
    onStateChange: (AskSellState) -> Unit,
    onCarSystemClick: () -> Unit,
    onFirstLicenceDateClick: () -> Unit,
    onCarColorClick: () -> Unit,
    onLicenseAttributionClick: () -> Unit,
    onCarLocationClick: () -> Unit,
    onWxChange: (String) -> Unit,
    onConsultClick: () -> Unit,
) {
    // The whole form is one lazy item, so all the fields are composed together rather than lazily.
    item {
        FormLine("品牌车型", state.carSystem.ifBlank { "请选择" }, onCarSystemClick)
        FormLine("首次上牌", state.firstLicenceDate.ifBlank { "请选择" }, onFirstLicenceDateClick)
        // Mileage input is clamped; the user is told when the typed value was cut down
        val onVehicleMileageChange = remember(onStateChange, state) {
            { value: String ->
                val v = value.filterMileage()
                // Any change made by filterMileage is reported. For example, typing "250" stores
                // "200" and shows the limit toast.
                if (v != value) Uni.showToast("最多200万公里，保留2位小数")
                onStateChange(state.copy(vehicleMileage = v))
            }
        }
        InputLine("表显里程", state.vehicleMileage, "请输入", suffix = "万公里", keyboardType = KeyboardType.Decimal, onChange = onVehicleMileageChange)
        FormLine("外观/内饰颜色", state.carColor.ifBlank { "请选择" }, onCarColorClick)
        FormLine("车牌归属地", state.licenseAttribution.ifBlank { "请选择" }, onLicenseAttributionClick)
        // The car-location row shows only when it differs from the licence attribution. Two blank
        // values count as equal, so the row stays hidden until one of them is set.
        if (state.licenseAttribution != state.carLocation) {
            FormLine("车辆所在地", state.carLocation.ifBlank { "请选择" }, onCarLocationClick)
        }
        Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
        NameSexLine(state, onStateChange)
        PhoneWxToggleLine(state, onStateChange)
        // The WeChat row appears only while the "给微信号" toggle is on.
        if (state.hadWx) {
            WxLine(state, onStateChange, onWxChange)
        }
        val onRemarksChange = remember(onStateChange, state) {
            { value: String ->
                onStateChange(state.copy(remarks = value.take(500)))
            }
        }
        RemarkBox(state.remarks, onRemarksChange)
        // The consult button uses a 24dp corner radius on a 45dp-tall row, so its ends are fully
        // round. Tapping it calls onConsultClick.
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 35.dp, end = 15.dp, bottom = 24.dp)
                .fillMaxWidth()
                .height(45.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFC40000))
                .clickable { onConsultClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "立即咨询", color = Color.White, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

private fun ShopCar.applyFuzzyPrice(fuzzyType: Int): ShopCar {
    val original = externalBiddingPrice
    // A blank price or fuzzy type 0 returns the same car, without copying.
    if (original.isBlank() || fuzzyType == 0) return this
    val fuzzy = when (fuzzyType) {
        // Type 1 masks the decimals. For example, "12.5" becomes "12.x", and "12" gains ".x".
        1 -> if (original.contains('.')) {
            original.substringBefore('.') + "." + "x".repeat(original.substringAfter('.').length)
        } else {
            "$original.x"
        }

        // Type 2 masks the last digit of the whole part and keeps the decimals. For example,
        // "12.5" becomes "1x.5" and "7" becomes "x".
        2 -> if (original.contains('.')) {
            original.substringBefore('.').replaceLastCharWithX() + "." + original.substringAfter('.')
        } else {
            original.replaceLastCharWithX()
        }

        // Type 3 replaces the price with "-1". Any other type keeps the original.
        3 -> "-1"
        else -> original
    }
    return copy(externalBiddingPrice = fuzzy)
}

private fun String.replaceLastCharWithX(): String {
    // A string of one character or none becomes "x". Longer strings keep everything but their last
    // character.
    return if (length <= 1) "x" else substring(0, length - 1) + "x"
}

private fun ShopCar.citywideDetailId(): Int {
    // Returns the first positive id, sbId before billId. When neither is positive it returns 0,
    // which the callers reject.
    return listOf(sbId, billId).firstOrNull { it > 0 } ?: 0
}

private fun Shop?.toDetailsRouteMap(fallbackStoreId: Int = 0): Map<String, Any?> {
    // A null shop or a non-positive storeId uses the fallback.
    val id = this?.storeId?.takeIf { it > 0 }
        ?: fallbackStoreId
    return mapOf("storeId" to id)
}

private fun Shop?.phoneText(): String {
    if (this == null) return ""
    // Picks the first non-blank of the user's phone, the owner's phone and the market phone, or ""
    // when all are blank.
    return listOf(uinfo.phone, owner.phone, marketPhone).firstOrNull { it.isNotBlank() }.orEmpty()
}

private fun Shop?.wxText(): String {
    if (this == null) return ""
    // A null shop gives "". Otherwise the user's WeChat id is returned as it is.
    return uinfo.wx
}

internal fun applyAgency(
    scope: CoroutineScope,
    currentShopState: MutableState<Shop>,
    showAgencySuccessConfirmState: MutableState<Boolean>,
    agencyVipMessageState: MutableState<String>,
    showAgencyVipConfirmState: MutableState<Boolean>,
) {
    // No current shop means no request and no dialog.
    val shop = getCurrentShop(currentShopState) ?: return
    scope.launch {
        val resp = withContext(Dispatchers.IO) {
            shopAgencyResponse(shop)
        }
        // A null response gives a null code, which falls to the last branch with the default
        // failure text.
        val code = resp?.let { it.responseCode() }
        if (code == 200) {
            setShowAgencySuccessConfirm(showAgencySuccessConfirmState, true)
        } else if (code == 600) {
            setAgencyVipMessage(agencyVipMessageState, resp?.get("msg").asString("请先升级VIP"))
            setShowAgencyVipConfirm(showAgencyVipConfirmState, true)
        } else {
            Uni.showToast(resp?.get("msg").asString("申请失败"))
        }
    }
}

/*
 * Store tab button composable and the nested scroll connection that lets the
 * parent scroll state take part in the child list's scrolling.
 */
