/*
 * A Compose screen lets the user pick cars from a stock tab or a sold tab and turns the current
 * tab's list into a batch-download job. On launch, a base payload is read from storage or route
 * params into page state. The shared cars component then reports each tab's list, which replaces
 * that tab's selection. Confirming merges the base payload with one entry per car, writes the JSON
 * to storage and only then navigates to the download route. Tab and selections are cached as a
 * snapshot on forward navigation and restored on first composition, and the bottom helpers coerce
 * loosely typed JSON or map values with fallbacks.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.shop.components.cars.ShareShopCarsComponent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Storage key for the finished job JSON that confirmSelected writes just before navigating to the
 * download route.
 */
private const val EXECUTE_PAYLOAD_KEY = "shareBatchDownloadExecutePayload"

/**
 * Storage key read first by readBasePayload; its value wins over any payload passed in route
 * params.
 */
private const val BASE_PAYLOAD_KEY = "shareBatchDownloadBasePayload"

/**
 * Route opened only after the execute payload was stored successfully.
 */
private const val DOWNLOAD_ROUTE = "pages/shop/share/preview/download/download"

/**
 * Callers supply navigation through onBack and onNavigate; the page never navigates on its own, it
 * only saves or clears its cached snapshot around those calls.
 */
@Composable
fun ShopSharePreviewDownloadCarsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val context = LocalContext.current
  val logger = remember { Logger("SharePreviewDownloadCars") }
  val storageUtil = remember(context) { StorageUtil.getInstance(context) }
  // Read once per composition lifetime, so a snapshot saved by navigateToChild brings back the tab
  // and both selections when this page is composed again.
  val initialSnapshot = remember { PreviewDownloadCarsStateCache.consume() }

  // Without a snapshot the page opens on the Stock tab with both selections empty.
  val state = remember {
    PreviewDownloadCarsState().apply {
      selectedTab = initialSnapshot?.selectedTab ?: PreviewDownloadCarsTab.Stock
      stockSelectedCars = initialSnapshot?.stockSelectedCars ?: emptyList()
      soldSelectedCars = initialSnapshot?.soldSelectedCars ?: emptyList()
    }
  }

  val colorF0 = colorResource(id = R.color.color_F0F0F0)
  val colorFFFF = colorResource(id = R.color.color_FFFFFF)
  val colorBlack = colorResource(id = R.color.color_000000)
  val colorDCDC = colorResource(id = R.color.color_DCDCDC)
  val colorPressed = colorResource(id = R.color.color_pressed)

  // Only the visible tab's list counts for the button label and for confirmation; the other tab's
  // list is kept but ignored until its tab is selected.
  fun currentSelectedCars(): List<JSONObject> {
    return if (state.selectedTab == PreviewDownloadCarsTab.Stock) {
      state.stockSelectedCars
    } else {
      state.soldSelectedCars
    }
  }

  fun savePageSnapshot() {
    PreviewDownloadCarsStateCache.save(
      PreviewDownloadCarsSnapshot(
        selectedTab = state.selectedTab,
        stockSelectedCars = state.stockSelectedCars,
        soldSelectedCars = state.soldSelectedCars
      )
    )
  }

  // Saving before onNavigate matters: if the order were reversed, a page shown in place of this
  // one could recompose first and lose the selections.
  fun navigateToChild(route: String, targetParams: Map<String, Any?> = emptyMap()) {
    savePageSnapshot()
    onNavigate(route, targetParams)
  }

  // Clears the cache so that leaving backwards does not restore stale selections on a later visit.
  fun leavePage() {
    PreviewDownloadCarsStateCache.clear()
    onBack()
  }

  // Checks run in order (selection, then payload IDs, then storage write), and each failure shows
  // a toast and stops before navigation.
  fun confirmSelected() {
    val selectedCars = currentSelectedCars()
    if (selectedCars.isEmpty()) {
      Uni.showToast("请选择车辆")
      return
    }

    val basePayload = state.basePayload
    // Zero or negative IDs mark a payload that was not found or did not parse; for example,
    // storeId 0 from an absent value stops here.
    if (basePayload.userId <= 0L || basePayload.storeId <= 0L) {
      Uni.showFailToast("数据异常，请返回重试")
      return
    }

    // Each car is tagged with the active tab's status, so three stock cars give a "list" of three
    // entries sharing that status.
    val executePayload = toExecuteJson(
      basePayload = basePayload,
      list = selectedCars.map { car -> toBatchDownloadJson(car, state.selectedTab.status) }
    )

    val saved = storageUtil.put(
      EXECUTE_PAYLOAD_KEY,
      executePayload.toString()
    )
    // A failed write aborts so the download route is never opened without a job in storage.
    if (!saved) {
      Uni.showFailToast("操作失败")
      return
    }

    navigateToChild(DOWNLOAD_ROUTE)
  }

  // Keyed on params, so new route params re-read the payload; baseLoaded is set only after the
  // read, which switches the content area off its loading text.
  LaunchedEffect(params) {
    state.basePayload = readBasePayload(
      storageUtil = storageUtil,
      params = params,
      logger = logger
    )
    state.baseLoaded = true
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorF0)
  ) {
    NavBar(
      title = "选择车辆",
      navBackgroundColor = colorFFFF,
      onBackClick = { leavePage() }
    )

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .background(colorFFFF),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start
    ) {
      // One tab item per enum entry, each weighted equally across the row; tapping only swaps
      // selectedTab, and each tab's list stays in state.
      PreviewDownloadCarsTab.entries.forEach { tab ->
        PreviewDownloadTabItem(
          tab = tab,
          selected = state.selectedTab == tab,
          textColor = colorBlack,
          pressedColor = colorPressed,
          modifier = Modifier.weight(1f),
          onClick = {
            state.selectedTab = tab
          }
        )
      }
    }

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .background(colorF0),
      contentAlignment = Alignment.TopStart
    ) {
      val contentPayload = state.basePayload
      // Not loaded yet shows a loading message; loaded but storeId 0 or less shows the error
      // message instead of a list.
      if (!state.baseLoaded || contentPayload.storeId <= 0L) {
        PreviewDownloadEmptyCars(
          storeReady = !state.baseLoaded,
          textColor = colorBlack
        )
      } else {
        if (state.selectedTab == PreviewDownloadCarsTab.Stock) {
          // Each tab gets its own component call with a distinct route string and status; its list
          // callback overwrites that tab's selection with JSONObject copies of the maps.
          ShareShopCarsComponent(
            type = contentPayload.fuzzyPriceType,
            storeID = contentPayload.storeId,
            status = PreviewDownloadCarsTab.Stock.status,
            route = "share-preview-download-stock",
            onListRawChange = { cars ->
              state.stockSelectedCars = cars.map { item -> toJsonObject(item) }
            },
            onNavigate = { route, targetParams ->
              navigateToChild(route, targetParams)
            }
          )
        } else {
          ShareShopCarsComponent(
            type = contentPayload.fuzzyPriceType,
            storeID = contentPayload.storeId,
            status = PreviewDownloadCarsTab.Sold.status,
            route = "share-preview-download-sold",
            onListRawChange = { cars ->
              state.soldSelectedCars = cars.map { item -> toJsonObject(item) }
            },
            onNavigate = { route, targetParams ->
              navigateToChild(route, targetParams)
            }
          )
        }
      }
    }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(colorFFFF)
        .navigationBarsPadding()
    ) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(0.5.dp)
          .background(colorDCDC)
      )

      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 15.dp, end = 15.dp, top = 10.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopStart
      ) {
        Button(
          onClick = { confirmSelected() },
          modifier = Modifier
            .fillMaxWidth()
            .height(42.dp),
          shape = RoundedCornerShape(42.dp),
          colors = ButtonDefaults.buttonColors(
            containerColor = androidx.compose.ui.graphics.Color(0xFFC40000),
            contentColor = androidx.compose.ui.graphics.Color.White
          ),
          contentPadding = PaddingValues(0.dp)
        ) {
          // The count is read through currentSelectedCars, so it always reflects the visible tab.
          Text(
            text = "确定(已选${currentSelectedCars().size}辆)",
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
          )
        }
      }
    }
  }
}

/**
 * indication is null, so a tap gives no ripple; the selected state appears only as the active text
 * color and the underline.
 */
@Composable
private fun PreviewDownloadTabItem(
  tab: PreviewDownloadCarsTab,
  selected: Boolean,
  textColor: androidx.compose.ui.graphics.Color,
  pressedColor: androidx.compose.ui.graphics.Color,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  Column(
    modifier = modifier
      .height(40.dp)
      .background(androidx.compose.ui.graphics.Color.Transparent)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
      ),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(
      modifier = Modifier
        .clip(RoundedCornerShape(4.dp))
        .background(androidx.compose.ui.graphics.Color.Transparent)
        .padding(horizontal = 20.dp, vertical = 2.dp),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = tab.title,
        color = if (selected) tab.activeColor else textColor,
        fontSize = getDisplayService().getFontSize(15f).sp,
        maxLines = 1
      )
    }

    // An unselected underline is painted fully transparent rather than removed, so both tabs keep
    // the same height and the text does not shift.
    Box(
      modifier = Modifier
        .padding(top = 3.dp)
        .size(width = 34.dp, height = 3.dp)
        .clip(RoundedCornerShape(3.dp))
        .background(
          if (selected) tab.activeColor else pressedColor.copy(alpha = 0f)
        )
    )
  }
}

/**
 * storeReady receives !baseLoaded, so true means "still loading" and picks the loading message.
 */
@Composable
private fun PreviewDownloadEmptyCars(storeReady: Boolean, textColor: androidx.compose.ui.graphics.Color) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(260.dp),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = if (storeReady) "正在拼命拉取..." else "数据异常，请返回重试",
      color = textColor,
      fontSize = getDisplayService().getFontSize(14f).sp,
      textAlign = TextAlign.Center
    )
  }
}

/**
 * Any exception during parsing is logged and yields a default BatchDownloadBasePayload, so callers
 * never see a throw.
 */
private fun readBasePayload(
  storageUtil: StorageUtil,
  params: Map<String, Any?>,
  logger: Logger
): BatchDownloadBasePayload {
  return try {
    // Source priority: storage value, then params "payload", then params "basePayload", then an
    // empty object; a source that is not a JSON object falls through to the next.
    val payloadJson = asJsonObject(storageUtil.get(BASE_PAYLOAD_KEY, "")) ?: (
      asJsonObject(params["payload"]) ?: asJsonObject(params["basePayload"]) ?: JSONObject()
      )

    // The storeId from params is used only when the payload has no usable storeId.
    val storeId = asLong(params["storeId"])
    val mode = payloadJson.optString("mode", "poster")

    // mode is reduced to exactly "pricetag" or "poster", so any other value, for example
    // "Pricetag", becomes "poster".
    BatchDownloadBasePayload(
      mode = if (mode == "pricetag") "pricetag" else "poster",
      userId = asLong(payloadJson.opt("userId"), defaultValue = asLong(params["userId"])),
      storeId = asLong(payloadJson.opt("storeId"), defaultValue = storeId),
      shareName = asString(payloadJson.opt("shareName")),
      fuzzyPriceType = asInt(payloadJson.opt("fuzzyPriceType")),
      posterTemplate = optValue(payloadJson, "posterTemplate"),
      pricetagTemplate = optValue(payloadJson, "pricetagTemplate"),
      imageSelections = optValue(payloadJson, "imageSelections") ?: JSONArray(),
      configSelections = optValue(payloadJson, "configSelections") ?: JSONArray(),
      shopData = optValue(payloadJson, "shopData")
    )
  } catch (error: Exception) {
    logger.error("[SharePreviewDownloadCars] parse base payload failed", error.message ?: "")
    BatchDownloadBasePayload()
  }
}

/**
 * Keys set through putRouteValue are always present in the output, written as JSON null when
 * empty; the two selection arrays default to empty arrays.
 */
private fun toExecuteJson(basePayload: BatchDownloadBasePayload, list: List<JSONObject>): JSONObject {
  return JSONObject().apply {
    put("mode", basePayload.mode)
    put("userId", basePayload.userId)
    put("storeId", basePayload.storeId)
    put("shareName", basePayload.shareName)
    put("fuzzyPriceType", basePayload.fuzzyPriceType)
    putRouteValue("posterTemplate", basePayload.posterTemplate)
    putRouteValue("pricetagTemplate", basePayload.pricetagTemplate)
    putRouteValue("imageSelections", basePayload.imageSelections ?: JSONArray())
    putRouteValue("configSelections", basePayload.configSelections ?: JSONArray())
    putRouteValue("shopData", basePayload.shopData)
    put(
      "list",
      JSONArray().apply {
        list.forEach { item -> put(item) }
      }
    )
  }
}

/**
 * Changes the passed car object by writing "saleStatus" into it, and then embeds that same object
 * as "carData".
 */
private fun toBatchDownloadJson(car: JSONObject, status: String): JSONObject {
  // Falls back to "billId" when "sbId" is absent or unparseable, then narrows to Int; for example,
  // {"billId":"42"} gives 42.
  val sbId = asLong(car.opt("sbId"), defaultValue = asLong(car.opt("billId"))).toInt()
  val carId = asString(car.opt("carId"))
  val carSystem = asString(car.opt("carSystem"))
  val imageUrl = parseImageUrl(car)

  car.put("saleStatus", status)

  return JSONObject().apply {
    put("sbId", sbId)
    put("carId", carId)
    put("saleStatus", status)
    put("carSystem", carSystem)
    put("imageUrl", imageUrl)
    put("carData", car)
  }
}

/**
 * Returns the first non-blank candidate: carImg.first, then the url of the first list entry only,
 * then a video-derived URL, else an empty string.
 */
private fun parseImageUrl(car: JSONObject): String {
  val carImg = asJsonObject(car.opt("carImg"))
  val first = asString(carImg?.opt("first")).trim()
  if (first.isNotEmpty()) {
    return first
  }

  val imgList = toJsonObjectList(carImg?.optJSONArray("list"))
  val list = imgList
  val listUrl = asString(list.firstOrNull()?.opt("url")).trim()
  if (listUrl.isNotEmpty()) {
    return listUrl
  }

  // Without any image, use a frame snapshot of the car video
  val videoUrl = asString(car.opt("carVideo")).trim()
  if (videoUrl.isNotBlank()) {
    return "$videoUrl?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
  }

  return ""
}

/**
 * Missing keys and explicit JSON nulls both come back as Kotlin null, so callers can apply a
 * single ?: fallback.
 */
private fun optValue(source: JSONObject, key: String): Any? {
  return if (source.has(key)) {
    val value = source.opt(key)
    if (value == JSONObject.NULL) {
      null
    } else {
      value
    }
  } else {
    null
  }
}

/**
 * With org.json, putting a Kotlin null removes the key, so JSONObject.NULL is written instead to
 * keep the key present as null.
 */
private fun JSONObject.putRouteValue(key: String, value: Any?) {
  if (value == null || value == JSONObject.NULL) {
    put(key, JSONObject.NULL)
  } else {
    put(key, value)
  }
}

/**
 * Accepts a JSONObject as is, converts a Map, and parses a string only if it trims to a "{" start;
 * parse failures and any other type give null.
 */
private fun asJsonObject(value: Any?): JSONObject? {
  if (value == null || value == JSONObject.NULL) {
    return null
  }

  if (value is JSONObject) {
    return value
  }

  if (value is Map<*, *>) {
    return JSONObject(value)
  }

  if (value is String) {
    val text = value.trim()
    if (text.startsWith("{")) {
      return runCatching { JSONObject(text) }.getOrNull()
    }
  }

  return null
}

private fun toJsonObject(data: Map<String, Any>): JSONObject {
  return JSONObject(data)
}

/**
 * Entries that are not objects are skipped, so the result may be shorter than the array.
 */
private fun toJsonObjectList(array: JSONArray?): List<JSONObject> {
  if (array == null) {
    return emptyList()
  }

  val result = mutableListOf<JSONObject>()
  for (index in 0 until array.length()) {
    val item = asJsonObject(array.opt(index))
    if (item != null) {
      result.add(item)
    }
  }
  return result
}

/**
 * Numbers and booleans are stringified, for example 12 becomes "12"; any other type, such as a
 * nested object, returns the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
  if (value == null || value == JSONObject.NULL) {
    return defaultValue
  }

  return when (value) {
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
  }
}

/**
 * Non-integer numbers are truncated (3.9 gives 3), true gives 1, and strings that do not parse,
 * such as "abc", give the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
  if (value == null || value == JSONObject.NULL) {
    return defaultValue
  }

  return when (value) {
    is Int -> value
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
  }
}

/**
 * Strings must be whole integers: "7.5" fails toLongOrNull and returns the default, while the
 * Double 7.5 truncates to 7.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
  if (value == null || value == JSONObject.NULL) {
    return defaultValue
  }

  return when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
  }
}
