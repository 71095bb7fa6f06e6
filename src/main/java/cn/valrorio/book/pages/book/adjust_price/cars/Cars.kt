/*
 * Shows a car picker for price adjustment with two tabs: stock (called on-sale outside book mode)
 * and sold. Route params are normalised into an AdjustPriceCarsRouteState, and that state seeds
 * every remembered value on the page. The child lists report picks through onChange, and other
 * screens report picks through the "adjustPrice-ids" event; both paths end in updateSelectedCars.
 * Confirming fires a sticky event under the route's event key with the active tab's ids, clears
 * both list state caches and then calls onBack. A file-level tab cache brings back the last tab
 * when the page opens again with the same event, store and mode.
 */
package cn.valrorio.book.pages.book.adjust_price.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.adjust_price.cars.components.cars.clearAdjustPriceStoreCarsStateCache
import cn.valrorio.book.pages.book.adjust_price.cars.components.cars.rememberAdjustPriceStoreCarsState
import cn.valrorio.book.pages.book.adjust_price.cars.components.sold.Sold
import cn.valrorio.book.pages.book.adjust_price.cars.components.stock.Stock
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Holds the last chosen tab for the whole process. toAdjustPriceCarsRouteState reads it only when
 * its key equals the computed cacheKey. selectTab and the route LaunchedEffect write it. closePage
 * leaves it in place, so reopening with the same event, store and mode starts on the earlier tab.
 */
private var cachedAdjustPriceCarsTab: AdjustPriceCarsTabCache? = null

/**
 * Passes every argument unchanged to AdjustPriceCarsPage; the two entry points below do the same
 * under other names.
 */
@Composable
fun CashbookAdjustPriceCarsPageBuilder(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  AdjustPriceCarsPage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate,
  )
}

@Composable
fun BookAdjustPriceCarsCarsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  AdjustPriceCarsPage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate,
  )
}

@Composable
fun Cars(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  AdjustPriceCarsPage(
    params = params,
    onBack = onBack,
    onNavigate = onNavigate,
  )
}

@Composable
fun AdjustPriceCarsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  // closePage and the event listener, which is registered only once, read these holders, so they
  // call the newest callbacks and not the ones captured at the first composition.
  val latestOnBack = rememberUpdatedState(onBack)
  val latestOnNavigate = rememberUpdatedState(onNavigate)
  // Recomputed only when params changes; each remember(routeState) below then resets its value to
  // the new route.
  val routeState =
    remember(params) {
      toAdjustPriceCarsRouteState(params)
    }
  val safeAreaBottom = customKeyboardSafeAreaBottom()
  val pickerController = remember { LabelPickerController() }
  // The "-stock" and "-sold" suffixes keep separate states under one route key;
  // clearStoreCarsStateCache must build the same two keys.
  val stockStoreCarsState = rememberAdjustPriceStoreCarsState(routeState.cacheKey + "-stock")
  val soldStoreCarsState = rememberAdjustPriceStoreCarsState(routeState.cacheKey + "-sold")
  val isBook = remember(routeState) { mutableStateOf(routeState.isBook) }
  val isStock = remember(routeState) { mutableStateOf(routeState.isStock) }
  val eventKey = remember(routeState) { mutableStateOf(routeState.eventKey) }
  val storeId = remember(routeState) { mutableStateOf(routeState.storeId) }
  // Tab 0 is stock and tab 1 is sold; the starting tab follows routeState.isStock.
  val tabIndex = remember(routeState) {
    mutableIntStateOf(
      if (routeState.isStock) {
        0
      } else {
        1
      },
    )
  }
  // Counters passed as reloadSignal; adding one to a counter is the only way this page asks a list
  // to refresh.
  val stockReloadKey = remember(routeState) { mutableIntStateOf(0) }
  val soldReloadKey = remember(routeState) { mutableIntStateOf(0) }
  // Route ids seed only the list of the starting tab. For example, isStock=false with ids [5,7]
  // gives soldIds=[5,7] and stockIds=[].
  val stockIds =
    remember(routeState) {
      mutableStateOf(
        if (routeState.isStock) {
          routeState.ids
        } else {
          emptyList()
        },
      )
    }
  val soldIds =
    remember(routeState) {
      mutableStateOf(
        if (routeState.isStock) {
          emptyList()
        } else {
          routeState.ids
        },
      )
    }
  // Kept equal to stockIds and soldIds because updateSelectedCars always writes each pair
  // together; the confirm bar and submitSelection read these.
  val selectedStockIds =
    remember(routeState) {
      mutableStateOf(
        if (routeState.isStock) {
          routeState.ids
        } else {
          emptyList()
        },
      )
    }
  val selectedSoldIds =
    remember(routeState) {
      mutableStateOf(
        if (routeState.isStock) {
          emptyList()
        } else {
          routeState.ids
        },
      )
    }

  fun clearStoreCarsStateCache() {
    clearAdjustPriceStoreCarsStateCache(routeState.cacheKey + "-stock")
    clearAdjustPriceStoreCarsStateCache(routeState.cacheKey + "-sold")
  }

  fun closePage() {
    // 关闭页面前清除库存/已售列表的状态缓存
    clearStoreCarsStateCache()
    latestOnBack.value()
  }

  // Only "已售" targets the sold pair; any other type, including "库存" or the "" produced by a
  // missing event type, replaces the stock pair.
  fun updateSelectedCars(
    type: String,
    ids: List<Long>,
  ) {
    if (type == "已售") {
      soldIds.value = ids
      selectedSoldIds.value = ids
    } else {
      stockIds.value = ids
      selectedStockIds.value = ids
    }
  }

  fun submitSelection() {
    // Only the active tab's selection is sent, so ids picked on the other tab are dropped. An
    // empty selection shows a toast and the page stays open.
    val ids = if (isStock.value) selectedStockIds.value else selectedSoldIds.value
    if (ids.isEmpty()) {
      Uni.showToast("请选择车辆")
      return
    }
    // isStock goes with the ids so the receiver knows which list they come from; the event fires
    // before closePage runs onBack.
    EventUtil.fireSticky(
      eventKey.value,
      mapOf(
        "isStock" to isStock.value,
        "ids" to ids,
      )
    )
    closePage()
  }

  // Index 0 bumps the stock counter and any other index bumps the sold counter.
  fun triggerTabReload(targetTabIndex: Int) {
    if (targetTabIndex == 0) {
      stockReloadKey.intValue += 1
    } else {
      soldReloadKey.intValue += 1
    }
  }

  fun selectTab(targetTabIndex: Int) {
    // Tapping the tab that is already active returns here, so it triggers no reload and no cache
    // write.
    if (tabIndex.intValue == targetTabIndex) return
    tabIndex.intValue = targetTabIndex
    isStock.value = targetTabIndex == 0
    // Recorded under this route's key so a rebuild with the same params reopens on this tab.
    cachedAdjustPriceCarsTab =
      AdjustPriceCarsTabCache(
        key = routeState.cacheKey,
        isStock = isStock.value,
      )
    triggerTabReload(targetTabIndex)
  }

  // Runs after composition and again on each new routeState. The holders already got these values
  // from remember(routeState), so its lasting effect is writing the tab cache, whose isStock may
  // itself have come from that cache.
  LaunchedEffect(routeState) {
    isBook.value = routeState.isBook
    isStock.value = routeState.isStock
    eventKey.value = routeState.eventKey
    storeId.value = routeState.storeId
    cachedAdjustPriceCarsTab =
      AdjustPriceCarsTabCache(
        key = routeState.cacheKey,
        isStock = routeState.isStock,
      )
  }

  // The listener reads this holder, so it always calls the updateSelectedCars of the latest
  // composition.
  val latestUpdateSelectedCars =
    rememberUpdatedState<(String, List<Long>) -> Unit> { type, ids -> updateSelectedCars(type, ids) }
  // Keyed on Unit, so the listener is registered once while the page is in composition and removed
  // in onDispose. The payload may be a Map, a JSONObject or a JSON string; anything unparsable
  // becomes an empty map and so clears the stock selection.
  DisposableEffect(Unit) {
    val disposable =
      EventUtil.on("adjustPrice-ids") { value ->
        val payload = toAdjustPriceMap(value)
        latestUpdateSelectedCars.value(
          toRouteString(payload["type"]),
          toAdjustPriceIds(payload["list"]),
        )
      }
    onDispose {
      EventUtil.off(disposable)
    }
  }

  Box(
    modifier =
      Modifier
        .customKeyboardPan()
        .fillMaxSize()
        .background(colorResource(R.color.color_FFFFFF)),
  ) {
    Column(modifier = Modifier.fillMaxSize()) {
      NavBar(
        title = "选择车辆",
        onBackClick = ::closePage,
      )
      // The first title depends on the mode: "库存" in book mode, "在售" in store mode.
      AdjustPriceCarsTabs(
        firstTitle = if (isBook.value) "库存" else "在售",
        activeIndex = tabIndex.intValue,
        onTabClick = ::selectTab,
      )
      Box(
        modifier =
          Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
      ) {
        // Book mode uses the Stock and Sold components. Store mode uses the shared Cars list with
        // a status, the store id, a per-status state and the shared sort picker controller.
        when (tabIndex.intValue) {
          0 ->
            if (isBook.value) {
              Stock(
                ids = stockIds.value,
                reloadSignal = stockReloadKey.intValue,
                modifier = Modifier.fillMaxSize(),
                onChange = { ids ->
                  updateSelectedCars(
                    type = "库存",
                    ids = toAdjustPriceIds(ids),
                  )
                },
                onNavigate = latestOnNavigate.value,
              )
            } else {
              // Fully qualified because this file declares its own Cars composable with the same
              // name.
              cn.valrorio.book.pages.book.adjust_price.cars.components.cars.Cars(
                status = "库存",
                ids = stockIds.value,
                storeId = storeId.value,
                reloadSignal = stockReloadKey.intValue,
                sortPickerController = pickerController,
                state = stockStoreCarsState,
                modifier = Modifier.fillMaxSize(),
                onChange = { ids ->
                  updateSelectedCars(
                    type = "库存",
                    ids = toAdjustPriceIds(ids),
                  )
                },
                onNavigate = { route, args -> latestOnNavigate.value(route, args.orEmpty()) },
              )
            }

          1 ->
            if (isBook.value) {
              Sold(
                ids = soldIds.value,
                reloadSignal = soldReloadKey.intValue,
                modifier = Modifier.fillMaxSize(),
                onChange = { ids ->
                  updateSelectedCars(
                    type = "已售",
                    ids = toAdjustPriceIds(ids),
                  )
                },
                onNavigate = latestOnNavigate.value,
              )
            } else {
              cn.valrorio.book.pages.book.adjust_price.cars.components.cars.Cars(
                status = "已售",
                ids = soldIds.value,
                storeId = storeId.value,
                reloadSignal = soldReloadKey.intValue,
                sortPickerController = pickerController,
                state = soldStoreCarsState,
                modifier = Modifier.fillMaxSize(),
                onChange = { ids ->
                  updateSelectedCars(
                    type = "已售",
                    ids = toAdjustPriceIds(ids),
                  )
                },
                onNavigate = { route, args -> latestOnNavigate.value(route, args.orEmpty()) },
              )
            }
        }
      }
      // The count follows the active tab, matching what submitSelection would send.
      AdjustPriceCarsConfirmBar(
        count = if (isStock.value) selectedStockIds.value.size else selectedSoldIds.value.size,
        safeAreaBottom = safeAreaBottom,
        onClick = ::submitSelection,
      )
    }
    // Placed after the Column in the same Box, so the picker draws over the page. It exists only
    // in store mode, the only mode whose lists receive the controller.
    if (!isBook.value) {
      LabelPicker(pickerController)
    }
  }
}

/**
 * Reports index 0 or 1 to onTabClick; the highlight comes only from activeIndex.
 */
@Composable
private fun AdjustPriceCarsTabs(
  firstTitle: String,
  activeIndex: Int,
  onTabClick: (Int) -> Unit,
) {
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(35.dp)
        .background(colorResource(R.color.color_FFFFFF)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    StandardTabItem(
      title = firstTitle,
      selected = activeIndex == 0,
      indicatorWidth = 32.5.dp,
      startPadding = 10.dp,
      onClick = { onTabClick(0) },
      minWidth = 62.5.dp,
      first = true,
    )
    StandardTabItem(
      title = "已售",
      selected = activeIndex == 1,
      indicatorWidth = 32.5.dp,
      startPadding = 5.dp,
      onClick = { onTabClick(1) },
      minWidth = 62.5.dp,
      first = false,
    )
  }
}

@Composable
private fun AdjustPriceCarsConfirmBar(
  count: Int,
  safeAreaBottom: Dp,
  onClick: () -> Unit,
) {
  // With no bottom inset the bar adds 20dp of height and 10dp of bottom padding. With a 34dp inset
  // both become 34dp, so the box is 88dp tall and leaves 88-6-34=48dp for the 42dp button.
  val variableSafeAreaHeight = if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
  val buttonBottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF)),
  ) {
    HorizontalDivider(
      thickness = 0.5.dp,
      color = colorResource(R.color.color_F0F0F0),
    )
    Box(
      modifier =
        Modifier
          .fillMaxWidth()
          .height(54.dp + variableSafeAreaHeight)
          .padding(top = 6.dp, bottom = buttonBottomPadding),
      contentAlignment = Alignment.Center,
    ) {
      Box(
        modifier =
          Modifier
            .fillMaxWidth(0.92f)
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(colorResource(R.color.color_C40000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "确定选择${count}辆",
          color = Color.White,
          fontSize = getDisplayService().getFontSize(16f).sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

/**
 * Example: {storeId:"12", isStock:"0", ids:"3,4,3"} gives storeId 12, isBook false (storeId > 0),
 * eventKey "adjust-price.cars", cacheKey "adjust-price.cars-12-false", ids [3,4], and isStock
 * false unless the tab cache holds that key.
 */
private fun toAdjustPriceCarsRouteState(params: Map<String, Any?>): AdjustPriceCarsRouteState {
  val sourceParams = routeParamSource(params)
  val hasStockFlag = sourceParams.containsKey("isStock")
  // Falls back to routeStoreId; a missing or unparsable id becomes 0, which turns book mode on by
  // default.
  val storeId = toRouteLong(sourceParams["storeId"] ?: sourceParams["routeStoreId"]) ?: 0L
  val defaultIsBook = storeId <= 0L
  val eventKey = toRouteString(sourceParams["event"]).ifBlank { "adjust-price.cars" }
  val isBook = toRouteBoolean(sourceParams["isBook"], defaultIsBook)
  // Also the prefix of the two list state cache keys, so any change in event, store or mode gives
  // a fresh cache.
  val cacheKey = "$eventKey-$storeId-$isBook"
  val tabCache =
    cachedAdjustPriceCarsTab
      ?.takeIf { it.key == cacheKey }
  // A matching tab cache wins over an explicit isStock param.
  val isStock =
    tabCache?.isStock
      ?: if (hasStockFlag) {
        toRouteBoolean(sourceParams["isStock"], true)
      } else {
        true
      }
  return AdjustPriceCarsRouteState(
    isBook = isBook,
    isStock = isStock,
    ids = toAdjustPriceIds(sourceParams["ids"] ?: sourceParams["carIds"] ?: sourceParams["list"]),
    eventKey = eventKey,
    storeId = storeId,
    cacheKey = cacheKey,
  )
}

/**
 * Uses the first wrapper key whose value converts to a non-empty map. That map replaces the
 * top-level params entirely, so keys outside it are ignored.
 */
private fun routeParamSource(params: Map<String, Any?>): Map<String, Any?> {
  val nested =
    listOf("params", "param", "rawParam", "data", "pageParams").firstNotNullOfOrNull { key ->
      toAdjustPriceMap(params[key]).takeIf { it.isNotEmpty() }
    }
  return nested ?: params
}

/**
 * Numbers are cut to Int first, so 0.5 becomes false. Unrecognised strings and other types return
 * defaultValue.
 */
private fun toRouteBoolean(
  value: Any?,
  defaultValue: Boolean,
): Boolean =
  when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String ->
      when (value.trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "y" -> true
        "0", "false", "no", "n" -> false
        else -> defaultValue
      }
    else -> defaultValue
  }

/**
 * A Number loses its fraction (12.7 becomes 12), while the string "12.7" gives null.
 */
private fun toRouteLong(value: Any?): Long? =
  when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull()
    else -> null
  }

/**
 * Maps, lists and other objects give "", which callers treat like a missing value.
 */
private fun toRouteString(value: Any?): String =
  when (value) {
    null -> ""
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> ""
  }

/**
 * Keys are turned into strings with toString, so a null key becomes "null". A string must parse as
 * a JSON object; otherwise the result is empty.
 */
private fun toAdjustPriceMap(value: Any?): Map<String, Any?> =
  when (value) {
    is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
    is JSONObject -> {
      value.keys().asSequence().associateWith { key -> value.opt(key) }
    }
    is String -> runCatching {
      toAdjustPriceMap(JSONObject(value))
    }.getOrDefault(emptyMap())
    else -> emptyMap()
  }

/**
 * Drops entries that cannot become a Long and removes repeats, keeping the order of first
 * appearance.
 */
private fun toAdjustPriceIds(value: Any?): List<Long> =
  when (value) {
    is List<*> -> value.mapNotNull { toRouteLong(it) }.distinct()
    is JSONArray -> {
      (0 until value.length()).mapNotNull { index -> toRouteLong(value.opt(index)) }.distinct()
    }
    is Number -> listOf(value.toLong())
    is String -> parseAdjustPriceIds(value)
    else -> emptyList()
  }

private fun parseAdjustPriceIds(value: String): List<Long> {
  val text = value.trim()
  if (text.isBlank()) return emptyList()
  // Bracketed text is read as a JSON array; malformed JSON gives an empty list instead of falling
  // back to the comma split.
  if (text.startsWith("[") && text.endsWith("]")) {
    return runCatching { toAdjustPriceIds(JSONArray(text)) }.getOrDefault(emptyList())
  }
  // Splits on commas and skips parts that are not integers, so " 5, x,5 ,7" gives [5,7].
  return text
    .split(",")
    .mapNotNull { item -> item.trim().toLongOrNull() }
    .distinct()
}
