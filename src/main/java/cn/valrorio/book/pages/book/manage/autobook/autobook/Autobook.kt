/*
 * Shows an auto-bookkeeping settings page: a toggle that switches the feature on or off for the
 * current book and, while it is on, a picker row plus a list of configured items. loadStatus posts
 * to autobook/getItems, and the as* helpers turn the loosely typed reply into an AutobookPageData
 * held in Compose state. setStatus posts the flipped open flag and patches that state only when
 * the reply code is 200. Reloads run on first composition and whenever the reload event fires;
 * each is an immediate request followed by a silent one 700 ms later, and a sequence counter
 * discards stale replies. Tapping the picker row or a list item navigates to the add route with
 * the cached costs and sales lists.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * One entry of an item's nested "items" array; only the first child's payType is displayed, while
 * every child's approvalStatus is checked for the approval badge.
 */
internal data class AutobookChildItem(
  val payType: String?,
  val approvalStatus: String,
)

/**
 * Display form of one configured item; raw keeps the whole source map so openItem can pass it
 * unchanged to the add route.
 */
internal data class AutobookItem(
  val id: String,
  val name: String,
  val allMoneyName: String,
  val isIncome: Boolean,
  val imgList: List<String>,
  val children: List<AutobookChildItem>,
  val raw: Map<String, Any?>,
)

/**
 * Parsed page state; the defaults (closed, no lists) are shown until the first successful load.
 */
internal data class AutobookPageData(
  val open: Boolean = false,
  val items: List<AutobookItem> = emptyList(),
  val costs: List<Map<String, Any?>> = emptyList(),
  val sales: List<Map<String, Any?>> = emptyList(),
)

private const val AUTOBOOK_RELOAD_EVENT = "autobook.reload"
private const val ADD_ROUTE = "pages/book/manage/autobook/add/add"
/**
 * Prefix of an alternate key that readField and hasNonNullField check after the plain key.
 */
private const val ISOLATED_FIELD_PREFIX = "__ob_"

@Composable
fun BookManageAutobookAutobookPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val scope = rememberCoroutineScope()
  val pageBg = colorResource(R.color.color_F0F0F0)
  val cardBg = colorResource(R.color.color_FFFFFF)
  val divider = colorResource(R.color.color_DCDCDC)
  val getLoss = colorResource(R.color.color_C40000)
  val getProfit = colorResource(R.color.color_279F45)

  // Seeded from bookService once per composition; ensureIdentity refreshes it only while it is not
  // positive.
  var bookId by remember { mutableLongStateOf(bookService.bookId) }
  var statusUpdating by remember { mutableStateOf(false) }
  // Incremented by every loadStatus call so that only the newest request may write data.
  var requestSeq by remember { mutableIntStateOf(0) }
  // Appended to every LazyColumn key, so each successful load or toggle gives all rows new keys
  // and they are recreated.
  var renderVersion by remember { mutableIntStateOf(0) }
  var data by remember { mutableStateOf(AutobookPageData()) }
  // Handle to the current reload pair, so a new trigger or disposal can cancel it.
  var reloadJob by remember { mutableStateOf<Job?>(null) }

  // Both ids must be positive; the user id comes from the loaded user, or from the runtime id when
  // that one is 0 or below.
  fun ensureIdentity(): Boolean {
    if (bookId <= 0L) bookId = bookService.bookId
    val userId = userService.user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    return userId > 0L && bookId > 0L
  }

  suspend fun loadStatus(showLoading: Boolean) {
    if (!ensureIdentity()) return
    // Example: call A takes seq 3, then call B takes seq 4 before A's reply arrives; A then sees
    // requestSeq 4 and leaves data as it is.
    val seq = requestSeq + 1
    requestSeq = seq
    if (showLoading) Uni.showLoading()
    try {
      val userId = userService.user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
      val res = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
          "autobook/getItems",
          mapOf(
            "userId" to userId,
            "bookId" to bookId,
          ),
        )
      }
      // A non-200 reply leaves data untouched; the finally block still hides the loading overlay.
      if (responseCode(res) != 200) return
      // Drop responses that were superseded by a newer request
      if (seq != requestSeq) return
      data = toAutobookPageData(res)
      renderVersion += 1
    } catch (e: CancellationException) {
      // Rethrown so that a cancelled reloadJob really stops instead of being shown as a network
      // error.
      throw e
    } catch (_: Exception) {
      if (showLoading) Uni.showFailToast("网络异常，请稍后再试")
    } finally {
      if (showLoading) Uni.hideLoading()
    }
  }

  // Only one reload pair runs at a time: the earlier job is cancelled, a request with the loading
  // overlay runs, and after 700 ms a second request without overlay or error toast runs and
  // replaces data again if it is still the newest.
  fun triggerImmediateAndDelayedReload() {
    reloadJob?.cancel()
    reloadJob = scope.launch {
      loadStatus(showLoading = true)
      delay(700)
      loadStatus(showLoading = false)
    }
  }

  fun setStatus() {
    // Ignores taps while a toggle request is in flight; the flag is cleared in finally on every
    // outcome.
    if (statusUpdating) return
    if (!ensureIdentity()) {
      Uni.showFailToast("用户或账本异常，请稍后重试")
      return
    }
    scope.launch {
      statusUpdating = true
      Uni.showLoading()
      try {
        // Computed from the state at send time; the local open flag changes only after the server
        // answers 200.
        val nextOpen = !data.open
        val userId = userService.user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
        val res = withContext(Dispatchers.IO) {
          httpManager.post<Map<String, Any?>>(
            "autobook/setStatus",
            mapOf(
              "userId" to userId,
              "status" to nextOpen,
              "bookId" to bookId,
            ),
          )
        }
        if (responseCode(res) == 200) {
          data = data.copy(open = nextOpen)
          renderVersion += 1
          // The toast text depends on the direction of the switch.
          Uni.showSuccessToast(if (nextOpen) "已开启" else "已关闭")
        } else {
          // Shows the server's msg, or the generic text when msg is missing or blank.
          Uni.showFailToast(responseMessage(res, "操作失败"))
        }
      } catch (_: Exception) {
        Uni.showFailToast("网络异常，请稍后再试")
      } finally {
        Uni.hideLoading()
        statusUpdating = false
      }
    }
  }

  fun openAdd() {
    // Without a "data" entry the add route receives only the cached cost and sale lists.
    onNavigate(ADD_ROUTE, mapOf("costs" to data.costs, "sales" to data.sales))
  }

  fun openItem(item: AutobookItem) {
    onNavigate(
      ADD_ROUTE,
      mapOf(
        "data" to item.raw,
        "costs" to data.costs,
        "sales" to data.sales,
      ),
    )
  }

  // Keyed on Unit, so the first load runs once when the page enters composition.
  LaunchedEffect(Unit) {
    triggerImmediateAndDelayedReload()
  }

  DisposableEffect(Unit) {
    // The handle returned by on is kept so that onDispose can remove this exact listener.
    val listener = EventUtil.on(AUTOBOOK_RELOAD_EVENT) {
      triggerImmediateAndDelayedReload()
    }
    onDispose {
      // Cancelling here also stops a pending delayed reload from touching state after the page
      // leaves.
      reloadJob?.cancel()
      EventUtil.off(AUTOBOOK_RELOAD_EVENT, listener)
    }
  }

  Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
    NavBar(title = "新上架车辆自动记账", onBackClick = {
      Uni.hideLoading()
      onBack()
    })

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(cardBg)
        .clickable { setStatus() },
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp)
          .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "新上架车辆自动记账",
          color = colorResource(R.color.color_333333),
          fontSize = displayService.getFontSize(15f).sp,
        )
        Spacer(Modifier.weight(1f))
        Image(
          painter = painterResource(id = if (data.open) R.drawable.toggle2 else R.drawable.toggle1),
          contentDescription = null,
          modifier = Modifier.size(37.5f.dp, 22.5f.dp),
        )
      }
      HorizontalDivider(thickness = 0.5f.dp, color = divider)
    }

    // The picker row and item list exist only while the feature is open; otherwise a filler keeps
    // the background over the remaining height.
    if (data.open) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .background(cardBg)
          .clickable { openAdd() },
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .padding(start = 15.dp, end = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = "选择自动记账项目",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
          )
          Spacer(Modifier.weight(1f))
          Text(
            text = "点击选择",
            modifier = Modifier.padding(end = 7.5f.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
          )
          Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_8B8B8B),
          )
        }
        HorizontalDivider(thickness = 0.5f.dp, color = divider)
      }

      LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg)) {
        // An empty list renders a single empty spacer; a non-empty list gets one after its rows,
        // and the 50 dp spacer always closes the list.
        if (data.items.isEmpty()) {
          item { Spacer(modifier = Modifier.fillMaxWidth()) }
        }

        // The key uses the item id, or name plus index when the id is blank, and ends with
        // renderVersion.
        itemsIndexed(data.items, key = { index, item -> "${rowKey(item, index)}_$renderVersion" }) { _, item ->
          AutobookRow(
            item = item,
            redColor = getLoss,
            greenColor = getProfit,
            cardBg = cardBg,
            dividerColor = divider,
            onClick = { openItem(item) },
          )
        }

        if (data.items.isNotEmpty()) {
          item { Spacer(modifier = Modifier.fillMaxWidth()) }
        }
        item { Spacer(modifier = Modifier.height(50.dp)) }
      }
    } else {
      Spacer(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .background(pageBg),
      )
    }
  }
}

/**
 * Same page under a second entry name; all arguments are passed through unchanged.
 */
@Composable
fun CashbookManageAutobookPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  BookManageAutobookAutobookPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
internal fun AutobookRow(
  item: AutobookItem,
  redColor: Color,
  greenColor: Color,
  cardBg: Color,
  dividerColor: Color,
  onClick: () -> Unit,
) {
  // Income is decided in toAutobookItem by the absence of costId, and the name and amount share
  // this color.
  val amountColor = if (item.isIncome) redColor else greenColor
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(cardBg)
      .clickable(onClick = onClick),
  ) {
    Box(modifier = Modifier.fillMaxWidth().background(cardBg)) {
      Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp)) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
            modifier = Modifier
              .weight(1f)
              .padding(start = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
              text = item.name,
              color = amountColor,
              fontSize = displayService.getFontSize(16f).sp,
              fontWeight = FontWeight.Bold,
            )
            // The picture marker appears when imgList holds at least one non-blank entry.
            if (item.imgList.isNotEmpty()) {
              Image(
                painter = painterResource(id = R.drawable.pic),
                contentDescription = null,
                modifier = Modifier
                  .padding(start = 10.dp)
                  .size(17.5f.dp, 15f.dp),
              )
            }
          }
          Text(
            text = "${item.allMoneyName.ifBlank { "0" }}元",
            modifier = Modifier.padding(end = 15.dp),
            color = amountColor,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
          )
        }

        // Only the first child's payType is shown; with no children the label ends in an empty
        // account name.
        val payType = item.children.firstOrNull()?.payType ?: ""
        Text(
          text = "${if (item.isIncome) "收入" else "支出"}账户 $payType",
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 40.dp, top = 2.dp),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = displayService.getFontSize(13f).sp,
        )
      }

      // Overlays the badge centered on the row when any child matches the status literal in
      // showApproval.
      if (showApproval(item)) {
        Image(
          painter = painterResource(id = R.drawable.approval),
          contentDescription = null,
          modifier = Modifier
            .align(Alignment.Center)
            .size(50.dp),
        )
      }
    }
    Box(modifier = Modifier.fillMaxWidth().height(0.5f.dp).background(dividerColor))
  }
}

private fun toAutobookPageData(source: Map<String, Any?>): AutobookPageData {
  // The payload may sit under "data" as a map, JSON object or JSON text; otherwise the top-level
  // reply itself is read.
  val root = asRecord(source["data"]) ?: source
  return AutobookPageData(
    open = asBoolean(readField(root, "open")),
    items = asRecordList(readField(root, "items")).map { toAutobookItem(it) },
    costs = asRecordList(readField(root, "costs")),
    sales = asRecordList(readField(root, "sales")),
  )
}

private fun toAutobookItem(source: Map<String, Any?>): AutobookItem {
  val allMoney = asRecord(readField(source, "allMoney"))
  return AutobookItem(
    id = asRouteId(readField(source, "id")),
    name = asText(readField(source, "name")),
    allMoneyName = asText(allMoney?.let { readField(it, "name") }, asText(allMoney?.let { readField(it, "value") }, "0")),
    isIncome = !hasNonNullField(source, "costId"),
    imgList = asStringList(readField(source, "imgList")),
    children = asRecordList(readField(source, "items")).map { toAutobookChildItem(it) },
    raw = source,
  )
}

private fun toAutobookChildItem(source: Map<String, Any?>): AutobookChildItem {
  return AutobookChildItem(
    payType = asText(readField(source, "payType")),
    approvalStatus = asText(asRecord(readField(source, "approval"))?.let { readField(it, "status") }),
  )
}

private fun showApproval(item: AutobookItem): Boolean {
  // True when at least one child's status equals the literal exactly; items without children never
  // show the badge.
  return item.children.any { it.approvalStatus == "待审批" }
}

private fun rowKey(item: AutobookItem, index: Int): String {
  val id = item.id.trim()
  // The id has already been trimmed by asRouteId; a blank id falls back to name and index, for
  // example "Fuel_2".
  if (id.isNotBlank()) return id
  return "${item.name}_$index"
}

// Falls back to the prefixed key when the plain key has no value
private fun readField(source: Map<String, Any?>, key: String): Any? {
  // Only a Kotlin null triggers the fallback, so a JSONObject.NULL under the plain key is returned
  // as it is.
  return source[key] ?: source[ISOLATED_FIELD_PREFIX + key]
}

/**
 * Unlike readField, this treats JSONObject.NULL as absent, so a JSON-null plain key still lets the
 * prefixed key decide.
 */
private fun hasNonNullField(source: Map<String, Any?>, key: String): Boolean {
  val direct = source[key]
  if (direct != null && direct != JSONObject.NULL) return true
  val isolated = source[ISOLATED_FIELD_PREFIX + key]
  return isolated != null && isolated != JSONObject.NULL
}

/**
 * Keys of any map are turned into strings; text is parsed as a JSON object, and unparsable text or
 * any other type gives null.
 */
private fun asRecord(value: Any?): Map<String, Any?>? {
  return when (value) {
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * Elements that are not records are dropped; unparsable JSON text gives an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
  return when (value) {
    is List<*> -> value.mapNotNull { asRecord(it) }
    is JSONArray -> asRecordList(value)
    is String -> runCatching { asRecordList(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
  }
}

private fun asRecordList(array: JSONArray): List<Map<String, Any?>> {
  val result = mutableListOf<Map<String, Any?>>()
  for (i in 0 until array.length()) {
    asRecord(array.opt(i))?.let { result.add(it) }
  }
  return result
}

/**
 * Converts nested values eagerly through normalizeJsonValue, so the result holds no JSONObject,
 * JSONArray or JSON null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    result[key] = normalizeJsonValue(opt(key))
  }
  return result
}

private fun normalizeJsonValue(value: Any?): Any? {
  return when (value) {
    // Maps the JSON null sentinel to a Kotlin null so that the ?: fallbacks and null checks above
    // apply.
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> {
      val list = mutableListOf<Any?>()
      for (i in 0 until value.length()) {
        list.add(normalizeJsonValue(value.opt(i)))
      }
      list
    }
    else -> value
  }
}

/**
 * Trims each entry and drops blank ones; example: "[\"a.png\",\" \"]" gives ["a.png"], "a.png"
 * gives a one-item list, and "" gives an empty list.
 */
private fun asStringList(value: Any?): List<String> {
  return when (value) {
    is List<*> -> value.mapNotNull { asText(it).trim().ifBlank { null } }
    is JSONArray -> asStringList(value)
    is String -> {
      val text = value.trim()
      if (text.startsWith("[") && text.endsWith("]")) {
        // Text that looks like an array but fails to parse yields an empty list rather than the
        // raw text.
        runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
      } else {
        listOfNotNull(text.ifBlank { null })
      }
    }
    else -> emptyList()
  }
}

private fun asStringList(array: JSONArray): List<String> {
  val result = mutableListOf<String>()
  for (i in 0 until array.length()) {
    asText(array.opt(i)).trim().takeIf { it.isNotBlank() }?.let { result.add(it) }
  }
  return result
}

/**
 * Strings pass through unchanged, even when empty; numbers and booleans are stringified; maps,
 * lists and nulls give the fallback.
 */
private fun asText(value: Any?, fallback: String = ""): String {
  return when (value) {
    null, JSONObject.NULL -> fallback
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> fallback
  }
}

/**
 * A numeric id is truncated to a whole number, and 0 maps to "", so rowKey then uses the name and
 * index.
 */
private fun asRouteId(value: Any?): String {
  return when (value) {
    is String -> value.trim()
    is Number -> if (value.toLong() == 0L) "" else value.toLong().toString()
    else -> ""
  }
}

/**
 * Strings are trimmed and compared case-insensitively against true, 1 and yes; any other string is
 * false rather than the fallback.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
  return when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
      "true", "1", "yes" -> true
      else -> false
    }
    else -> fallback
  }
}

/**
 * Fractional numbers are truncated; a string that does not parse as a long gives the fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
  return when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
  }
}

private fun responseCode(response: Map<String, Any?>): Int {
  // Reads "code" first and uses "status" as its fallback; example: {status: 200} and {code: "x",
  // status: 200} both yield 200, and a reply with neither gives 0.
  return asLong(response["code"], asLong(response["status"], 0L)).toInt()
}

private fun responseMessage(response: Map<String, Any?>, fallback: String): String {
  // A blank msg counts as missing, so the fallback text is shown instead.
  return asText(response["msg"], fallback).ifBlank { fallback }
}
