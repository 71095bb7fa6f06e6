/*
 * Shows a list of voucher summaries fetched from the server for the current user and book set, and
 * lets the user pick one or open a custom editor. AddSummaryPage reads the "index" param and
 * starts loadItems each time params change. loadItems checks the ids, calls fetchSummaryItems on
 * the IO dispatcher and stores the parsed items in a state that SummaryScreen renders. Tapping a
 * row fires a sticky "voucher.summary" event and goes back. The custom button navigates to the
 * edit route, passing the current items as plain maps. The private as* helpers coerce untyped
 * response values to defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.add.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val SUMMARY_EDIT_ROUTE = "pages/bookset/add/summary/edit/edit"

@Composable
fun AddSummaryPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val logger = remember { Logger("AddSummary") }
  // "index" falls back to -1 when it is missing or unreadable, so "3" gives 3 and 2.5 gives 2. It
  // is recomputed only when a different params map arrives.
  val index = remember(params) { params["index"].asInt(-1) }
  // Starts empty, so the list shows nothing until loadItems assigns a result; a failed load leaves
  // the previous value in place.
  val items = remember { mutableStateOf<List<AddSummaryItem>>(emptyList()) }

  // Keyed on params, so a new params map cancels the running load and starts another one.
  LaunchedEffect(params) {
    loadItems(logger, items)
  }

  SummaryScreen(
    list = items.value,
    onBack = onBack,
    onCustom = {
      onNavigate(
        SUMMARY_EDIT_ROUTE,
        mapOf("items" to items.value.map { it.toRouteMap() })
      )
    },
    onItem = { item ->
      EventUtil.fireSticky(
        "voucher.summary",
        mapOf(
          "summary" to item.name,
          "index" to index
        )
      )
      onBack()
    }
  )
}

private suspend fun loadItems(
  logger: Logger,
  state: MutableState<List<AddSummaryItem>>
) {
  val uid = userService.getRuntimeUserId()
  val bsId = booksetManagerService.getCurrentBsId()
  // Non-positive ids clear the list and return before any request is made or the loading indicator
  // is shown.
  if (uid <= 0L || bsId <= 0L) {
    state.value = emptyList()
    return
  }
  try {
    // Called inside try so the finally block hides the indicator on success, on a server error, on
    // any other failure and on cancellation alike.
    Uni.showLoading()
    state.value = withContext(Dispatchers.IO) {
      fetchSummaryItems(uid = uid, bsId = bsId)
    }
  } catch (error: AddSummaryException) {
    // Server-side failures show the server's message, or a generic text if it is blank. Other
    // exceptions, apart from cancellation, are logged and shown as a network error.
    Uni.showToast(error.message?.takeIf { it.isNotBlank() } ?: "请求失败")
  } catch (error: CancellationException) {
    // This branch must stay ahead of the Exception branch, because CancellationException is an
    // Exception subclass; otherwise cancellation would be logged, shown as a network error and
    // swallowed.
    throw error
  } catch (error: Exception) {
    logger.error("[AddSummary] getList failed", error.message.orEmpty())
    Uni.showToast("网络异常，请稍后再试")
  } finally {
    Uni.hideLoading()
  }
}

@Composable
private fun SummaryScreen(
  list: List<AddSummaryItem>,
  onBack: () -> Unit,
  onCustom: () -> Unit,
  onItem: (AddSummaryItem) -> Unit
) {
  val backgroundColor = colorResource(R.color.color_F0F0F0)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(backgroundColor),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    NavBar(
      title = "选择摘要",
      onBackClick = onBack,
      rightButton = { CustomSummaryButton(onCustom) }
    )

    // weight(1f) gives the list all the height left below the nav bar.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .background(backgroundColor),
      contentAlignment = Alignment.TopStart
    ) {
      LazyColumn(
        modifier = Modifier
          .fillMaxSize()
          .background(backgroundColor)
      ) {
        // Keys combine id, name and position so they stay unique even when rows repeat. For
        // example, two rows with id 0 and name "Rent" get keys "0-Rent-0" and "0-Rent-1".
        itemsIndexed(
          items = list,
          key = { index, item ->
            "${item.id}-${item.name}-$index"
          }
        ) { _, item ->
          SummaryRow(
            item = item,
            onClick = { onItem(item) }
          )
        }
        // Trailing spacer sized by the navigation bar inset, so the last row can scroll clear of
        // the system bar.
        item {
          Spacer(modifier = Modifier.navigationBarsPadding())
        }
      }
    }
  }
}

@Composable
private fun CustomSummaryButton(onClick: () -> Unit) {
  // Uses its own interaction source with indication set to null, so there is no ripple and the
  // pressed state tints the background instead.
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()

  Text(
    text = "自定义",
    color = colorResource(R.color.color_333333),
    fontSize = displayService.getFontSize(16f).sp,
    fontWeight = FontWeight.Bold,
    modifier = Modifier
      .background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
      )
      .padding(horizontal = 10.dp, vertical = 8.dp)
  )
}

@Composable
private fun SummaryRow(
  item: AddSummaryItem,
  onClick: () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 50.dp)
      .background(
        if (pressed) colorResource(R.color.color_pressed)
        else colorResource(R.color.color_FFFFFF)
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
      )
      .padding(horizontal = 17.5.dp, vertical = 12.5.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Long names are cut at two lines with an ellipsis; the font size comes from displayService
    // using 15 as the base.
    Text(
      text = item.name,
      color = colorResource(R.color.color_454545),
      fontSize = displayService.getFontSize(15f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.fillMaxWidth()
    )
  }

  // The divider is emitted right after each row, inside the same lazy item.
  HorizontalDivider(
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC)
  )
}

private suspend fun fetchSummaryItems(
  uid: Long,
  bsId: Long
): List<AddSummaryItem> {
  val response = httpManager.post<Map<String, Any?>>(
    url = "finance/voucher/summary/list",
    data = mapOf(
      "uid" to uid,
      "bsId" to bsId
    )
  )
  val code = response.responseCode()
  // A code other than 200 throws with the server's "msg". If msg is missing, blank or not a
  // scalar, the default text is used instead.
  if (code != 200) {
    throw AddSummaryException(response["msg"].asString("请求失败"))
  }
  val data = response["data"].asMap()
  // If "data" is missing or not map-like, this yields an empty list rather than an error. List
  // entries that are not maps are dropped.
  return data?.get("list").asRecordList().map { it.toSummaryItem() }
}

/**
 * A missing id becomes 0 and a missing or blank name becomes an empty string.
 */
private fun Map<String, Any?>.toSummaryItem(): AddSummaryItem {
  return AddSummaryItem(
    id = this["id"].asLong(),
    name = this["name"].asString()
  )
}

private fun AddSummaryItem.toRouteMap(): Map<String, Any> {
  return mapOf(
    "id" to id,
    "name" to name
  )
}

// Falls back to "status" when "code" is missing or unreadable
private fun Map<String, Any?>.responseCode(): Int {
  // The default argument is evaluated first, so "status" is always read. {"code":"200"} gives 200,
  // {"status":404} gives 404, and neither key gives 0, which fails the 200 check.
  return this["code"].asInt(this["status"].asInt())
}

/**
 * LinkedHashMap keeps the keys in iteration order; nested objects and arrays are converted
 * recursively through toJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val map = LinkedHashMap<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    map[key] = opt(key).toJsonValue()
  }
  return map
}

private fun JSONArray.toListValue(): List<Any?> {
  return buildList {
    for (i in 0 until length()) {
      add(opt(i).toJsonValue())
    }
  }
}

private fun Any?.toJsonValue(): Any? {
  // JSONObject.NULL becomes Kotlin null, so callers only need one null check.
  if (this == null || this == JSONObject.NULL) {
    return null
  }
  return when (this) {
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
  }
}

// Accepts maps, JSON objects or JSON text; anything else yields null
private fun Any?.asMap(): Map<String, Any?>? {
  // Keys are turned into strings, so a null key becomes "null". If two keys stringify alike, the
  // later entry wins.
  return when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

private fun Any?.asListValue(): List<Any?> {
  return when (this) {
    is List<*> -> this
    is Array<*> -> toList()
    is JSONArray -> toListValue()
    is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
  }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
  return asListValue().mapNotNull { it.asMap() }
}

private fun Any?.asString(defaultValue: String = ""): String {
  if (this == null || this == JSONObject.NULL) {
    return defaultValue
  }
  // Numbers and booleans are printed, so 12.0 gives "12.0". Blank strings, maps and lists give the
  // default.
  return when (this) {
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
  return when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}
