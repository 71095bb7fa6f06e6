/*
 * Shows a drill-down picker of goods codes for a book. Each level is a list fetched from the
 * getGoodsCode endpoint, and tapping an item either loads a further level keyed by its code or
 * fires a "goods-code" event with the item and leaves the page. The page holds three pieces of
 * state: the stack of loaded levels, the path of tapped codes (one per level), and a loading flag
 * that blocks overlapping requests. Responses are read loosely: status, message and list may
 * arrive as maps, JSON objects, JSON text or plain values, and the as* helpers turn odd input into
 * defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val GET_GOODS_CODE_API = "book/fapiao/getGoodsCode"
private val goodsCodesLogger = Logger("FapiaoGoodsCodes")

private data class GoodsCodesRouteState(
  val bookId: Long = 0
)

/**
 * Body of one list request; an empty code asks for the top level, and a tapped item's code asks
 * for the level under it.
 */
private data class GoodsCodeRequest(
  val userId: Long = 0,
  val bookId: Long = 0,
  val code: String = ""
) {
  fun toMap(): Map<String, Any?> {
    return mapOf(
      "userId" to userId,
      "bookId" to bookId,
      "code" to code
    )
  }
}

data class GoodsCodeItemState(
  val name: String,
  val code: String,
  val simName: String,
  val taxRate: String,
  val had: Boolean,
  val raw: Map<String, Any?>
) {
  /**
   * Copies raw so every field the server sent is kept, then overwrites the display fields; the
   * result carries the code under both "code" (from raw) and "goodsCode".
   */
  fun payload(): Map<String, Any?> {
    return raw.toMutableMap().apply {
      put("name", name)
      put("simName", simName)
      put("goodsCode", code)
      put("taxRate", taxRate)
    }
  }
}

private data class GoodsCodeLoadResult(
  val status: Int = 0,
  val message: String = "",
  val items: List<GoodsCodeItemState> = emptyList()
)

@Composable
fun BookFapiaoGoodsCodesCodesPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookFapiaoGoodsCodesCodesPage(params, onBack, onNavigate)
}

@Composable
fun CashbookFapiaoGoodsCodesCodesPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Keyed on params so a new route map re-derives the book id, which in turn restarts the
  // LaunchedEffect below.
  val routeState = remember(params) { toGoodsCodesRouteState(params) }
  val coroutineScope = rememberCoroutineScope()
  val activeBookId = remember { mutableLongStateOf(routeState.bookId) }
  val levels = remember { mutableStateOf(emptyList<List<GoodsCodeItemState>>()) }
  val selectedCodes = remember { mutableStateOf(emptyList<String>()) }
  val loading = remember { mutableStateOf(false) }

  // Fetches one level and pushes it onto levels. keepLevelCount trims the stack first, so the new
  // list lands directly after the tapped level: with 3 levels and a tap on the deepest one (depth
  // 2), keepLevelCount is 3 and the stack becomes 4 lists.
  fun appendLevel(
    code: String = "",
    keepLevelCount: Int? = null
  ) {
    // Set to true before the coroutine starts, so a second tap while a request is pending is
    // dropped here rather than starting a parallel load.
    if (loading.value) return

    val userId = userService.getUser().userId
    val bookId = activeBookId.longValue
    if (userId <= 0 || bookId <= 0) {
      Uni.showFailToast("参数异常，请稍后再试")
      return
    }

    loading.value = true
    coroutineScope.launch {
      Uni.showLoading("请稍后...")
      try {
        val result = loadGoodsCodeList(
          userId = userId,
          bookId = bookId,
          code = code
        )
        Uni.hideLoading()
        if (result.status != 200) {
          // A non-200 status shows the server message, or the fallback text when it is blank;
          // levels stay unchanged.
          Uni.showToast(result.message.ifBlank { "暂无商品" })
        } else if (result.items.isNotEmpty()) {
          val currentLevels = if (keepLevelCount != null) {
            levels.value.take(keepLevelCount)
          } else {
            levels.value
          }
          // An empty list is never pushed, so the user stays on a level that still has items.
          levels.value = currentLevels + listOf(result.items)
        } else {
          Uni.showToast("暂无商品")
        }
      } catch (error: Exception) {
        // Hides the loader before rethrowing cancellation so a cancelled scope does not leave the
        // dialog open; finally still clears the loading flag.
        Uni.hideLoading()
        if (error is CancellationException) throw error
        goodsCodesLogger.error("[FapiaoGoodsCodes] get code list error", error.message ?: "unknown")
        Uni.showFailToast("网络异常，请稍后再试")
      } finally {
        loading.value = false
      }
    }
  }

  // The root level is never popped; the path loses its last code together with its level, keeping
  // the two lists aligned.
  fun onBackLevel() {
    if (levels.value.size <= 1) return
    levels.value = levels.value.dropLast(1)
    selectedCodes.value = selectedCodes.value.dropLast(1)
  }

  LaunchedEffect(routeState) {
    // A route id of 0 or less falls back to currentBookIdAsLong(), run on the IO dispatcher.
    val resolvedBookId = routeState.bookId.takeIf { it > 0 } ?: withContext(Dispatchers.IO) { currentBookIdAsLong() }
    activeBookId.longValue = resolvedBookId
    // The emptiness check stops a rerun of this effect from pushing a second root level on top of
    // one already loaded.
    if (resolvedBookId > 0 && levels.value.isEmpty()) {
      appendLevel()
    }
  }

  DisposableEffect(Unit) {
    onDispose {}
  }

  GoodsCodesContent(
    levels = levels.value,
    selectedCodes = selectedCodes.value,
    loading = loading.value,
    onBack = onBack,
    onBackLevel = ::onBackLevel,
    onItem = { current ->
      if (current.had && loading.value) return@GoodsCodesContent
      val depth = (levels.value.size - 1).coerceAtLeast(0)
      selectedCodes.value = selectedCodes.value.take(depth) + current.code

      if (!current.had) {
        // onBack runs 80 ms after the event on the composition's scope; if the page leaves
        // composition first, that coroutine is cancelled and onBack is not called.
        EventUtil.fire("goods-code", current.payload())
        coroutineScope.launch {
          delay(80)
          onBack()
        }
      } else {
        appendLevel(code = current.code, keepLevelCount = depth + 1)
      }
    }
  )
}

@Composable
private fun GoodsCodesContent(
  levels: List<List<GoodsCodeItemState>>,
  selectedCodes: List<String>,
  loading: Boolean,
  onBack: () -> Unit,
  onBackLevel: () -> Unit,
  onItem: (GoodsCodeItemState) -> Unit
) {
  val bg = colorResource(id = R.color.color_FFFFFF)
  // Index of the visible level, clamped to 0 so an empty stack still highlights nothing instead of
  // reading index -1.
  val currentDepth = (levels.size - 1).coerceAtLeast(0)
  val currentItems = levels.lastOrNull().orEmpty()

  Column(
    Modifier.fillMaxSize().background(bg),
  ) {
    NavBar(
      title = "赋码",
      onBackClick = if (levels.size > 1) onBackLevel else onBack,
    )

    GoodsCodePathBar(selectedCodes)
    if (currentItems.isEmpty()) {
      GoodsCodeEmpty(Modifier.weight(1f))
    } else {
      LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f).background(bg),
      ) {
        itemsIndexed(
          currentItems,
          key = { index, item -> "${item.code}_${item.name}_$index" }
        ) { _, item ->
          GoodsCodeRow(
            state = item,
            selected = selectedCodes.getOrNull(currentDepth) == item.code,
            onClick = { onItem(item) }
          )
        }
        item {
          Spacer(modifier = Modifier.height(20.dp))
        }
      }
    }
  }
}

@Composable
private fun GoodsCodePathBar(selectedCodes: List<String>) {
  // The bar takes no space until a first item has been tapped.
  if (selectedCodes.isEmpty()) return
  LazyRow(
    modifier = Modifier.fillMaxWidth().height(30.dp).background(colorResource(id = R.color.color_F0F0F0)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    itemsIndexed(selectedCodes, key = { index, code -> "${code}_$index" }) { _, code ->
      Text(
        modifier = Modifier.padding(start = 15.dp),
        text = code,
        fontSize = displayService.getFontSize(12F).sp
      )
    }
    item {
      Spacer(modifier = Modifier.width(15.dp))
    }
  }
}

@Composable
private fun GoodsCodeEmpty(
  modifier: Modifier = Modifier
) {
  Column(
    modifier = modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
  ) {
    Text(
      text = "暂无商品",
      color = colorResource(id = R.color.color_8B8B8B),
      fontSize = displayService.getFontSize(15F).sp,
      textAlign = TextAlign.Center,
      lineHeight = displayService.getFontSize(17F).sp
    )
  }
}

@Composable
internal fun GoodsCodeRow(
  state: GoodsCodeItemState,
  selected: Boolean,
  onClick: () -> Unit
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(id = R.color.color_FFFFFF))
      .clickable(onClick = onClick)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(
        modifier = Modifier.weight(1f).padding(start = 15.dp, end = 15.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          modifier = Modifier.fillMaxWidth(),
          text = state.name,
          color = colorResource(id = if (selected) R.color.color_C40000 else R.color.color_000000),
          fontSize = displayService.getFontSize(14F).sp,
          fontWeight = if (state.had) FontWeight.Normal else FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          textAlign = TextAlign.Start,
          lineHeight = displayService.getFontSize(16F).sp
        )
        if (!state.had) {
          Text(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            text = state.code,
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12F).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(14F).sp
          )
        }
      }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
  }
}

private suspend fun loadGoodsCodeList(
  userId: Long,
  bookId: Long,
  code: String
): GoodsCodeLoadResult {
  val response = withContext(Dispatchers.IO) {
    httpManager.post<Map<String, Any?>>(GET_GOODS_CODE_API, GoodsCodeRequest(userId, bookId, code).toMap())
  }
  // Status comes from "code", falling back to "status": {"status":"200"} gives 200, while
  // {"code":0,"status":200} gives 0 and is treated as a failure.
  val status = response.responseCode()
  if (status != 200) {
    return GoodsCodeLoadResult(status = status, message = response.responseMessage("暂无商品"))
  }

  // The list may be nested under data.data or sit directly under data
  val data = response["data"].asRecord()?.get("data") ?: response["data"]
  return GoodsCodeLoadResult(
    status = status,
    message = response.responseMessage(""),
    items = data.asListValue().mapNotNull { item -> item.asRecord()?.takeIf { it.isNotEmpty() }?.toGoodsCodeItem() }
  )
}

private fun Map<String, Any?>.toGoodsCodeItem(): GoodsCodeItemState {
  return GoodsCodeItemState(
    name = this["name"].asText(),
    code = this["code"].asText(),
    simName = this["simName"].asText(),
    taxRate = this["taxRate"].asText(),
    had = this["had"].asBoolean(),
    raw = this
  )
}

private fun toGoodsCodesRouteState(params: Map<String, Any?>): GoodsCodesRouteState {
  // Route params may wrap the values in a "param" record, given as a map, JSON object or JSON
  // text; otherwise the top-level map is read directly.
  val source = params["param"].asRecord() ?: params
  return GoodsCodesRouteState(
    bookId = source["bookId"].asLong()
  )
}

private fun Map<String, Any?>.responseCode(): Int {
  // A missing or unparsable "code" yields the "status" value, and a missing status yields 0.
  return this["code"].asLong(this["status"].asLong()).toInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
  // A blank message is treated like a missing one and replaced by the default.
  return this["msg"].asText(defaultValue).ifBlank { defaultValue }
}

private fun Any?.asRecord(): Map<String, Any?>? {
  return when (this) {
    // Map keys are turned into strings; JSON text that is blank or does not parse as an object
    // gives null rather than an exception.
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { (key, entryValue) -> key.toString() to entryValue }
    is JSONObject -> this.toMapValue()
    is String -> this.trim().takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it).toMapValue() }.getOrNull() }
    else -> null
  }
}

private fun Any?.asListValue(): List<Any?> {
  return when (this) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> this
    is Array<*> -> this.toList()
    is JSONArray -> this.toListValue()
    is String -> this.trim().takeIf { it.isNotEmpty() }?.let { raw ->
      if (raw.startsWith("[")) {
        // Text starting with "[" is parsed as an array; any other text is parsed as an object and
        // unwrapped through the record branch below.
        runCatching { JSONArray(raw).toListValue() }.getOrDefault(emptyList())
      } else {
        runCatching { JSONObject(raw).toMapValue().asListValue() }.getOrDefault(emptyList())
      }
    }.orEmpty()
    else -> {
      // A record (map or JSON object) yields its "data" list, else its "list" list; a record with
      // neither gives an empty list.
      val record = this.asRecord() ?: return emptyList()
      record["data"].asListValue().takeIf { it.isNotEmpty() }
        ?: record["list"].asListValue().takeIf { it.isNotEmpty() }
        ?: emptyList()
    }
  }
}

/**
 * Maps, lists and other objects yield the default rather than their toString form.
 */
private fun Any?.asText(defaultValue: String = ""): String {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> defaultValue
  }
}

/**
 * Numbers are truncated, so 12.9 gives 12; a string such as "12.5" does not parse as a Long and
 * gives the default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> this.toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

/**
 * Numbers go through toInt, so 0.5 counts as false; strings are matched case-insensitively, so
 * "Yes" gives true and unknown words give the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> when (this.trim().lowercase()) {
      "1", "true", "yes" -> true
      "0", "false", "no" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}

/**
 * Converts recursively and keeps the JSON key order; JSONObject.NULL values become Kotlin null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
  val map = linkedMapOf<String, Any?>()
  keys().forEach { key ->
    map[key] = opt(key).toJsonValue()
  }
  return map
}

/**
 * Uses opt so every index up to length() is read without throwing, converting nested objects and
 * arrays as well.
 */
private fun JSONArray.toListValue(): List<Any?> {
  return MutableList(length()) { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
  return when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> this.toMapValue()
    is JSONArray -> this.toListValue()
    else -> this
  }
}
