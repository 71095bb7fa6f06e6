/*
 * Wires a wholesale car list to app-wide events and defines the value types for its filters, brand
 * choices, discounts and paging. The disposable effect registers six EventUtil listeners and
 * replays any pending sticky events in a set order. It then returns the result of
 * wholesaleOnDispose, which receives every listener handle. The small private wrappers forward
 * filter results, clicks and search text to shared helpers and pass along the same MutableState
 * holders, so every write lands in state the page shares. WholesaleParam is the central filter
 * state: backendParams turns it into the request map, while WholesaleFilterResult and
 * FILTER_RESULT_KEYS mirror its filter fields.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asMap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item.WholesaleItemComponent
import cn.valrorio.discover.services.asLong
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.ThemeUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asListValue

// The other versions of the wholesale page: its event effect (handleCarReturn, handleRouteFinished, wholesaleOnDispose
// exist nowhere), its filter/click wrappers (their state types are not the ones the helpers take), a repeated logger
// and its own data classes (WholesaleParam, WholesaleCondition, WholesaleBrandItem... of other fields than the
// pieces beside this file, which the page and requestWholesaleCars use).
// 注册页面事件监听，并消费进入页面前已发出的粘性事件
private fun DisposableEffectScope.wholesaleEventEffect(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    returnShakeState: MutableState<Boolean>,
    returnOffsetState: MutableState<Float>,
    returnStartState: MutableLongState,
    returnDwellState: MutableLongState,
    routeTransitionOpenStartState: MutableLongState,
    activeRouteRequestIdState: MutableState<String>,
    enterTime: Long,
    scrollState: ScrollState,
    disposeKeyState: MutableState<String>,
): DisposableEffectResult {
    // Listeners are registered before the sticky events are consumed below.
    val locationListener = EventUtil.on("wholesale.location") { data ->
        handleLocation(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // The brand listener passes the same eleven arguments as the location listener. Only the event
    // name and the handler differ.
    val brandListener = EventUtil.on("wholesale.brand") { data ->
        handleBrand(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // This event name must match the one consumed from the sticky store below. Otherwise a filter
    // result sent before this effect runs would be missed, while later live ones would still
    // arrive.
    val filterListener = EventUtil.on("wholesale.filter") { data ->
        handleFilter(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // The environmental standard listener gets the same state holders as the filter listener. Its
    // result therefore acts on the same param, list, loading and paging states.
    val standardListener = EventUtil.on("wholesale.environmentalStandard") { data ->
        handleEnvironmentalStandard(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // Unlike the four filter listeners, car returns receive only the four return-shake states and
    // the event data. They get none of the list or parameter states.
    val carListener = EventUtil.on("wholesale-car") { data ->
        handleCarReturn(returnShakeState, returnOffsetState, returnStartState, returnDwellState, data)
    }
    // Route transition events receive only the open-start timestamp and the active request id
    // state. Nothing below replays this event from the sticky store, so a finish sent before this
    // effect registers is not seen here.
    val routeListener = EventUtil.on("main.routeTransition.finished") { data ->
        handleRouteFinished(routeTransitionOpenStartState, activeRouteRequestIdState, data)
    }
    // Sticky events are applied in a fixed order: location, brand, filter, then standard. Each
    // handler reads the paramState the previous one wrote, and each one that changes it starts its
    // own reload, so up to four reloads can run here.
    EventUtil.consumeSticky("wholesale.location")?.let { data ->
        handleLocation(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // consumeSticky returns null when nothing is pending, and ?.let then skips the handler. No
    // handler call, and so no reload, happens for an absent event.
    EventUtil.consumeSticky("wholesale.brand")?.let { data ->
        handleBrand(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // Each consumeSticky call takes the event by name. The key string must stay identical to the
    // listener's key above so that the live path and the replay path cover the same event.
    EventUtil.consumeSticky("wholesale.filter")?.let { data ->
        handleFilter(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    EventUtil.consumeSticky("wholesale.environmentalStandard")?.let { data ->
        handleEnvironmentalStandard(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // For the car return, only whether a sticky event exists matters. Its data is ignored, unlike
    // in the live listener.
    if (EventUtil.consumeSticky("wholesale-car") != null) {
        // triggerReturnShake takes the same four states as handleCarReturn but no data. A replayed
        // return therefore starts the shake whatever the event carried.
        triggerReturnShake(returnShakeState, returnOffsetState, returnStartState, returnDwellState)
    }
    // All six listener handles go to wholesaleOnDispose together with the states it needs when the
    // effect leaves composition.
    return wholesaleOnDispose(
        enterTime, source, listState, scrollState,
        locationListener, brandListener, filterListener, standardListener, carListener, routeListener,
        paramState, conditionState, disposeKeyState, hasMoreState, returnShakeState,
    )
}

/**
 * Passes its eleven arguments straight through to handleFilter in the same order and adds no logic
 * of its own. Whatever data shape handleFilter accepts works here unchanged.
 */
private fun onFilterResult(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    carRows: MutableState<List<WholesaleCarRow>>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableState<Int>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    data: Any?
) {
    handleFilter(
        wholesaleParam,
        coroutineScope,
        listState,
        carRows,
        dataSource,
        loading,
        refreshing,
        pageIndex,
        loadFailed,
        hasMore,
        data
    )
}

/**
 * The same pass-through as onFilterResult, but it calls handleEnvironmentalStandard. The data
 * argument is forwarded unparsed.
 */
private fun onEnvironmentalStandardResult(
    wholesaleParam: MutableState<WholesaleParam>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    carRows: MutableState<List<WholesaleCarRow>>,
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableState<Int>,
    loadFailed: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    data: Any?
) {
    handleEnvironmentalStandard(
        wholesaleParam,
        coroutineScope,
        listState,
        carRows,
        dataSource,
        loading,
        refreshing,
        pageIndex,
        loadFailed,
        hasMore,
        data
    )
}


/**
 * A thin click handler that hands the navigate callback to openMyPublished and does nothing else.
 */
private fun onMyPublishedClick(navigate: (String, Any?) -> Unit) {
    openMyPublished(navigate)
}

private fun onPriceFilterClick(
    navigate: (String, Any?) -> Unit,
    wholesaleParam: MutableState<WholesaleParam>,
    activeFilter: MutableState<String>,
) {
    // This differs from onFilterClick only in the filter name passed to openFilter.
    openFilter(navigate, wholesaleParam, activeFilter, "价格")
}

private fun onFilterClick(
    navigate: (String, Any?) -> Unit,
    wholesaleParam: MutableState<WholesaleParam>,
    activeFilter: MutableState<String>,
) {
    openFilter(navigate, wholesaleParam, activeFilter, "")
}

/**
 * Only keyword changes. page keeps its current value, so a search does not by itself send the list
 * back to page 1.
 */
private fun onSearch(wholesaleParam: MutableState<WholesaleParam>, value: String) {
    // Assigning a new copy changes the state value, so observers see the new keyword while the
    // other filter fields stay as they were.
    wholesaleParam.value = wholesaleParam.value.copy(keyword = value)
}

/**
 * A single file-level logger tagged WholesalePage, created once when the file's top-level
 * properties are initialized.
 */
private val logger = Logger("WholesalePage")

/**
 * start defaults to 0.0 and end to 8.0. Nothing here checks that start stays at or below end.
 */
public data class WholesaleDisplacementRange(
  public val start: Double = 0.0,
  public val end: Double = 8.0,
)

/**
 * Every field defaults to an empty list, so WholesaleHomeData() is a valid empty home with no
 * categories, banners or brands. recommendBrands and brands are separate lists.
 */
public data class WholesaleHomeData(
  public val categories: List<WholesaleCategoryItem> = emptyList(),
  public val banners: List<WholesaleBannerItem> = emptyList(),
  public val richTexts: List<String> = emptyList(),
  public val recommendBrands: List<WholesaleBrandItem> = emptyList(),
  public val brands: List<WholesaleBrandItem> = emptyList(),
  public val priceRates: List<String> = emptyList(),
  public val environmentalStandards: List<String> = emptyList(),
)

/**
 * A category carries its own brand list, separate from the home-level brand lists.
 */
public data class WholesaleCategoryItem(
  public val title: String = "",
  public val imageUrl: String = "",
  public val brands: List<WholesaleBrandItem> = emptyList(),
)

/**
 * All four fields default to empty strings, so a banner can exist with no url or target.
 */
public data class WholesaleBannerItem(
  public val url: String = "",
  public val targetUrl: String = "",
  public val id: String = "",
  public val adType: String = "",
)

/**
 * The default id 0 marks a brand with no id. backendParams drops such brands because idString
 * gives them a blank string.
 */
public data class WholesaleBrandItem(
  public val id: Long = 0L,
  public val name: String = "",
  public val frontPic: String = "",
) {
  /**
   * An id of 0 counts as no id and yields an empty string.
   */
  public fun idString(): String = if (id == 0L) "" else id.toString()

  // Returns name unchanged, so an empty name is shown as empty.
  public fun displayName(): String = name
}

/**
 * Brands chosen in the brand dialog, defaulting to none.
 */
public data class WholesaleBrandDialogResult(
  public val selected: List<WholesaleBrandItem> = emptyList(),
)

/**
 * Eight default price bands, the last of them open-ended, while environmentalStandards starts
 * empty. is_last_page and total_pages start as false and 0, so a fresh condition claims neither an
 * end nor a page count.
 */
public data class WholesaleCondition(
  public val priceRate: List<String> = listOf(
    "0-5", "5-10", "10-15", "15-20", "20-30", "30-50", "50-100", "100万以上"
  ),
  public val environmentalStandards: List<String> = emptyList(),
  public val is_last_page: Boolean = false,
  public val total_pages: Int = 0,
)

/**
 * The full filter state of the list. String fields default to values such as 全部 or 不限, list fields
 * to empty, sort to 最新上架, and page to 1.
 */
public data class WholesaleParam(
  public val location: String = "全部",
  public val brand: List<WholesaleBrandItem> = emptyList(),
  public val cartype: List<String> = emptyList(),
  public val priceRate: String = "不限",
  public val gearbox: String = "全部",
  public val outColor: List<String> = emptyList(),
  public val innerColor: List<String> = emptyList(),
  public val carAge: String = "全部",
  public val environmentalStandard: List<String> = emptyList(),
  public val vehicleMileage: String = "不限",
  public val driveMode: List<String> = emptyList(),
  public val zuowei: List<String> = emptyList(),
  public val displacement: String = "不限",
  public val fuel: List<String> = emptyList(),
  public val markets: List<String> = emptyList(),
  public val carport: String = "全部",
  public val sort: String = "最新上架",
  public val newsTime: String = "",
  public val order: String = "",
  public val keyword: String = "",
  public val page: Int = 1,
) {
  /**
   * Brands are sent twice, under brand and brands, each as a list of id strings with id-0 brands
   * removed. For example, brands with ids 12, 0 and 7 give ["12", "7"] under both keys. location
   * is not put in the map, and limit is fixed at 10.
   */
  public fun backendParams(): Map<String, Any?> = mapOf(
    "brand" to brand.map(WholesaleBrandItem::idString).filter(String::isNotBlank),
    "brands" to brand.map(WholesaleBrandItem::idString).filter(String::isNotBlank),
    "cartype" to cartype,
    "priceRate" to priceRate,
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "vehicleMileage" to vehicleMileage,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "displacement" to displacement,
    "fuel" to fuel,
    "markets" to markets,
    "carport" to carport,
    "sort" to sort,
    "newsTime" to newsTime,
    "order" to order,
    "keyword" to keyword,
    "page" to page,
    "limit" to 10,
  )
}

/**
 * Mirrors WholesaleParam's filter fields with the same defaults. It has no newsTime, order,
 * keyword or page, so it holds only what a filter choice sets.
 */
public data class WholesaleFilterResult(
  public val location: String = "全部",
  public val brand: List<WholesaleBrandItem> = emptyList(),
  public val cartype: List<String> = emptyList(),
  public val priceRate: String = "不限",
  public val gearbox: String = "全部",
  public val outColor: List<String> = emptyList(),
  public val innerColor: List<String> = emptyList(),
  public val carAge: String = "全部",
  public val environmentalStandard: List<String> = emptyList(),
  public val vehicleMileage: String = "不限",
  public val driveMode: List<String> = emptyList(),
  public val zuowei: List<String> = emptyList(),
  public val displacement: String = "不限",
  public val fuel: List<String> = emptyList(),
  public val markets: List<String> = emptyList(),
  public val carport: String = "全部",
  public val sort: String = "最新上架",
)

/**
 * A title and value pair. Neither has a default, so both must be given.
 */
public data class WholesaleSelectedItem(
  public val title: String,
  public val value: String,
)

/**
 * Strings chosen in a list bottom sheet, none by default.
 */
public data class WholesaleListBottomSheetResult(
  public val selected: List<String> = emptyList(),
)

/**
 * A tab entry. Only active has a default, which is false.
 */
public data class WholesaleTab(
  public val title: String,
  public val value: String,
  public val active: Boolean = false,
)

/**
 * All card fields are strings, both prices included, so they are shown as given without number
 * formatting here.
 */
public data class WholesaleCarCardModel(
  public val id: String = "",
  public val title: String = "",
  public val tags: List<String> = emptyList(),
  public val image: String = "",
  public val guidePrice: String = "",
  public val wholesalePrice: String = "",
)

/**
 * A list of discount items with two limit flags, both false by default.
 */
public data class WholesaleDiscountModel(
  public val items: List<WholesaleDiscountItem> = emptyList(),
  public val disableAvailableLimit: Boolean = false,
  public val disableAllLimit: Boolean = false,
)

/**
 * Every field is nullable and defaults to null, so a missing value stays distinct from an empty
 * string or false.
 */
public data class WholesaleDiscountItem(
  public val name: String? = null,
  public val amount: String? = null,
  public val isAll: Boolean? = null,
  public val isAvailable: Boolean? = null,
  public val categoryId: String? = null,
  public val description: String? = null,
  public val validUntil: String? = null,
)

/**
 * The same shape as WholesaleDiscountModel, but it holds ticket items.
 */
public data class WholesaleDiscountTicketModel(
  public val items: List<WholesaleDiscountTicketItem> = emptyList(),
  public val disableAvailableLimit: Boolean = false,
  public val disableAllLimit: Boolean = false,
)

/**
 * Adds id, useTimeDesc and usableNum to the discount item fields. All fields are nullable and null
 * by default.
 */
public data class WholesaleDiscountTicketItem(
  public val name: String? = null,
  public val id: String? = null,
  public val amount: String? = null,
  public val isAll: Boolean? = null,
  public val isAvailable: Boolean? = null,
  public val categoryId: String? = null,
  public val description: String? = null,
  public val validUntil: String? = null,
  public val useTimeDesc: String? = null,
  public val usableNum: Int? = null,
)

/**
 * T1 wraps a ticket item and T2 a plain discount item, so one list can hold both kinds.
 */
public sealed class WholesaleDiscountGroupItem {
  // As data classes, two T1 values are equal when their ticket items are equal. A when over the
  // sealed class must handle both T1 and T2.
  public data class T1(
    public val value: WholesaleDiscountTicketItem,
  ) : WholesaleDiscountGroupItem()

  public data class T2(
    public val value: WholesaleDiscountItem,
  ) : WholesaleDiscountGroupItem()
}

/**
 * _mode and categoryId default to empty strings and routeKeys to an empty list, so the no-argument
 * instance carries no mode.
 */
public data class WholesaleDetailMode(
  public val _mode: String = "",
  public val categoryId: String = "",
  public val routeKeys: List<String> = emptyList(),
)

/**
 * Any one of these keys marks a map as a filter result. "brands" is included so a map holding only
 * a brand list still qualifies.
 */
private val FILTER_RESULT_KEYS: Set<String> = setOf(
  "location",
  "brand",
  "brands",
  "cartype",
  "priceRate",
  "gearbox",
  "outColor",
  "innerColor",
  "carAge",
  "environmentalStandard",
  "vehicleMileage",
  "driveMode",
  "zuowei",
  "displacement",
  "fuel",
  "markets",
  "carport",
  "sort",
)
