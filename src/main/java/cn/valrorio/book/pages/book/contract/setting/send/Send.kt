/*
 * Shows the books a contract template can be sent to and sends it to the one the user confirms.
 * Route params are unwrapped and parsed into a route state holding the contract id and the source
 * book. That state drives a book list read from bookService, with the source book and overview
 * books left out. Tapping a row opens a confirm modal, then posts the send request; on success the
 * code logs the action, waits a second and goes back. The JSON and Map helpers turn loosely typed
 * route params and responses into plain maps, lists and primitives before any field is read.
 */
package cn.valrorio.book.pages.book.contract.setting.send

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Flattened copy of a Book for one row; bookId also serves as the LazyColumn key, so two books
 * sharing an id would clash.
 */
private data class SettingSendBookItem(
  val bookId: Long = 0L,
  val bookName: String = "",
  val bookType: String = "",
  val bookRole: String = "",
  val roleName: String = "",
  val managerRole: Boolean = false
)

/**
 * Built from the "contract" route param; an id of 0 means the param was missing or unreadable, and
 * sendToBook refuses to send in that case.
 */
private data class SettingSendContractTemplate(
  val id: Long = 0L,
  val name: String = ""
)

/**
 * fromBookId names the book the template comes from, so loadBooks can drop it from the targets.
 */
private data class SettingSendRouteState(
  val contract: SettingSendContractTemplate = SettingSendContractTemplate(),
  val fromBookId: Long = 0L
)

@Composable
fun BookContractSettingSendSendPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {}
) {
  CashbookContractSettingSendSendPage(params = params, onBack = onBack)
}

@Composable
fun CashbookContractSettingSendSendPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {}
) {
  val pageScope = rememberCoroutineScope()
  val currentOnBack by rememberUpdatedState(onBack)
  // remember(params) rebuilds this state whenever a different params map arrives, so the first
  // frame already holds the parsed contract.
  var routeState by remember(params) { mutableStateOf(toSettingSendRouteState(params)) }
  var bookList by remember { mutableStateOf(emptyList<SettingSendBookItem>()) }

  // Parses again on each params change, keeping routeState in step with params.
  LaunchedEffect(params) {
    routeState = toSettingSendRouteState(params)
  }

  // Keyed on the data-class value, so a re-parse that yields equal fields does not reload;
  // loadBooks runs synchronously, so the list fills in the same effect pass.
  LaunchedEffect(routeState) {
    loadBooks(routeState = routeState) { bookList = it }
  }

  // Reads routeState when it is called, so it uses the contract current at tap time, not at
  // composition.
  suspend fun sendToBook(item: SettingSendBookItem) {
    val userId = userService.user.userId
    val contractId = routeState.contract.id
    // Any non-positive id stops the request before loading is shown, so no hideLoading call is
    // needed on this path.
    if (userId <= 0L || contractId <= 0L || item.bookId <= 0L) {
      Uni.showFailToast("参数异常")
      return
    }

    Uni.showLoading("正在发送")
    // A thrown exception other than cancellation becomes null here, and that null is reported as a
    // network failure rather than crashing the coroutine; cancellation hides loading and propagates.
    val response = runCatching {
      httpManager.post<Map<String, Any?>>(
        API_SEND_CONTRACT_TEMPLATE,
        mapOf(
          "userId" to userId,
          "bookId" to item.bookId,
          "id" to contractId
        )
      )
    }.onFailure {
      if (it is CancellationException) {
        Uni.hideLoading()
        throw it
      }
    }.getOrNull()
    // Reached on success and on non-cancellation failure, so the loading overlay is hidden on both
    // paths.
    Uni.hideLoading()

    if (response == null) {
      Uni.showFailToast("网络异常，请稍后再试")
      return
    }

    // responseCode reads "code", then "status", then 0; for example {"status":"200"} passes and
    // {"code":500,"msg":"x"} shows "x".
    if (responseCode(response) != 200) {
      Uni.showFailToast(responseMessage(response, "发送失败"))
      return
    }

    Uni.showSuccessToast("发送成功")
    systemService.reportBehaviorLog("发送", "发送合同模板到【${item.bookName}】")
    // Leaves the success toast up for a second before navigating; currentOnBack comes from
    // rememberUpdatedState, so a callback replaced during the wait is still the one called.
    delay(1000L)
    currentOnBack()
  }

  fun onBookTap(item: SettingSendBookItem) {
    Uni.showModal(
      title = "提示",
      content = "确定发送到【${item.bookName}】吗？",
      showCancel = true,
      cancelText = "取消",
      confirmText = "确定"
    ) { result ->
      if (result.confirm) {
        // pageScope is cancelled when the page leaves composition, which sends an in-flight
        // request down the cancellation path in sendToBook.
        pageScope.launch { sendToBook(item) }
      }
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0))
  ) {
    NavBar(title = "发送合同模版", onBackClick = currentOnBack)

    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      contentAlignment = Alignment.TopCenter
    ) {
      // The empty message also covers the case where every book was filtered out as the source or
      // an overview book.
      if (bookList.isEmpty()) {
        Text(
          text = "—— 没有其他账本 ——",
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 200.dp),
          color = colorResource(R.color.color_8B8B8B),
          fontSize = displayService.getFontSize(14f).sp,
          textAlign = TextAlign.Center
        )
      } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
          items(bookList, key = { it.bookId }) { item ->
            SettingSendBookRow(item = item, onClick = { onBookTap(item) })
          }
          // Trailing blank space after the last row.
          item { Spacer(modifier = Modifier.height(50.dp)) }
        }
      }
    }
  }
}

@Composable
private fun SettingSendBookRow(item: SettingSendBookItem, onClick: () -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF))
      .clickable(onClick = onClick)
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .padding(start = 15.dp, end = 15.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = item.bookName,
          color = colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(15f).sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
        // Manager flag or an admin or partner role gets a badge image; any other role shows its
        // roleName text instead.
        if (showRoleIcon(item)) {
          Image(
            painter = painterResource(roleImageRes(item)),
            modifier = Modifier
              .width(54.dp)
              .height(12.dp),
            contentDescription = null
          )
        } else {
          Text(
            text = item.roleName,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
          )
        }
      }
      Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B))
    }

    HorizontalDivider(
      color = colorResource(R.color.color_DCDCDC),
      thickness = 0.5.dp
    )
  }
}

private fun Book.toSettingSendBookItem(): SettingSendBookItem {
  return SettingSendBookItem(
    bookId = bookId,
    bookName = bookName,
    bookType = bookType,
    bookRole = bookRole,
    roleName = roleName,
    managerRole = managerRole
  )
}

/**
 * Decides between the badge image and the roleName text; it must stay in step with roleImageRes.
 */
private fun showRoleIcon(item: SettingSendBookItem): Boolean {
  return item.managerRole || item.bookRole == "管理员" || item.bookRole == "合伙人"
}

/**
 * Case order matters: 管理员 always maps to book_root. 合伙人 splits on managerRole. As this is used,
 * the 核心员工 and else branches are reached only when managerRole is true, e.g. role "成员" with
 * managerRole true gives book_member.
 */
private fun roleImageRes(item: SettingSendBookItem): Int {
  return when {
    item.bookRole == "管理员" -> R.drawable.book_root
    item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
    item.bookRole == "合伙人" && !item.managerRole -> R.drawable.book_partner
    item.bookRole == "核心员工" -> R.drawable.book_core
    else -> R.drawable.book_member
  }
}

// Lists every book except the source book and the overview book.
private fun loadBooks(
  routeState: SettingSendRouteState,
  onLoaded: (List<SettingSendBookItem>) -> Unit
) {
  // A non-positive fromBookId falls back to the current book, so the book the user is in is never
  // offered as a target.
  val fromBookId = routeState.fromBookId.takeIf { it > 0L } ?: bookService.bookId
  // Excludes the source book and every book whose type is 总览账本; the rest keep bookService order.
  onLoaded(
    bookService.books
      .filterNot { it.bookId == fromBookId || it.bookType == "总览账本" }
      .map { it.toSettingSendBookItem() }
  )
}

private fun toSettingSendRouteState(params: Map<String, Any?>): SettingSendRouteState {
  val routeParams = unwrapSettingSendRouteParams(params)
  val contract = toSettingSendContractTemplate(routeParams["contract"])
  val routeBookId = bookService.bookId
  // A "bookId" of "12" gives 12; a missing, zero or unparsable value falls back to the current
  // book id.
  val fromBookId = asSettingSendLong(routeParams["bookId"]).takeIf { it > 0L } ?: routeBookId
  return SettingSendRouteState(
    contract = contract,
    fromBookId = fromBookId
  )
}

// Route params may arrive wrapped under "data" or "params".
private fun unwrapSettingSendRouteParams(params: Map<String, Any?>): Map<String, Any?> {
  // "data" is checked before "params". A value that is empty, not a map or not parsable JSON is
  // skipped, so the raw params are used as the last resort.
  asSettingSendMap(params["data"])?.takeIf { it.isNotEmpty() }?.let { return it }
  asSettingSendMap(params["params"])?.takeIf { it.isNotEmpty() }?.let { return it }
  return params
}

private fun toSettingSendContractTemplate(value: Any?): SettingSendContractTemplate {
  // A missing or unreadable contract gives id 0 and an empty name instead of throwing.
  val map = asSettingSendMap(value) ?: emptyMap()
  return SettingSendContractTemplate(
    id = asSettingSendLong(map["id"]),
    name = asSettingSendString(map["name"])
  )
}

private fun responseCode(map: Map<String, Any?>): Int {
  return asSettingSendInt(map["code"], asSettingSendInt(map["status"]))
}

private fun responseMessage(map: Map<String, Any?>, defaultValue: String): String {
  // Blank counts as missing: "msg", then "message", then the caller's default.
  return asSettingSendString(map["msg"])
    .ifBlank { asSettingSendString(map["message"]) }
    .ifBlank { defaultValue }
}

private fun asSettingSendString(value: Any?, defaultValue: String = ""): String {
  return when (value) {
    // JSONObject.NULL is treated like null, so a JSON null never reaches the output as a value.
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
  }
}

/**
 * Strings are parsed as doubles and then truncated, so " 12.9 " becomes 12. true gives 1; null,
 * maps and unparsable text give the default.
 */
private fun asSettingSendLong(value: Any?, defaultValue: Long = 0L): Long {
  return when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
  }
}

private fun asSettingSendInt(value: Any?, defaultValue: Int = 0): Int {
  // Long.toInt keeps only the low 32 bits, so a value beyond the Int range does not clamp.
  return asSettingSendLong(value, defaultValue.toLong()).toInt()
}

/**
 * Matching ignores case and surrounding spaces; any word not listed gives the default, as does any
 * non-number, non-string input.
 */
private fun asSettingSendBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
  return when (value) {
    is Boolean -> value
    is Number -> value.toLong() != 0L
    is String -> when (value.trim().lowercase()) {
      "1", "true", "yes", "on" -> true
      "0", "false", "no", "off" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}

/**
 * Entries whose key is not a String are dropped. A String is parsed as a JSON object, and a parse
 * failure gives null instead of throwing.
 */
private fun asSettingSendMap(value: Any?): Map<String, Any?>? {
  return when (value) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.mapNotNull { (key, item) ->
      (key as? String)?.let { it to normalizeSettingSendValue(item) }
    }.toMap()
    is JSONObject -> value.toSettingSendMap()
    is String -> value.trim().takeIf { it.isNotBlank() }?.let {
      runCatching { JSONObject(it).toSettingSendMap() }.getOrNull()
    }
    else -> null
  }
}

private fun JSONObject.toSettingSendMap(): Map<String, Any?> {
  // linkedMapOf keeps the JSON key order in the result.
  val result = linkedMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    // opt returns JSONObject.NULL for JSON nulls, and normalizeSettingSendValue turns that into
    // null.
    result[key] = normalizeSettingSendValue(opt(key))
  }
  return result
}

private fun JSONArray.toSettingSendList(): List<Any?> {
  val result = mutableListOf<Any?>()
  for (index in 0 until length()) {
    // Positions are kept; a JSON null becomes a null element, so indices still line up.
    result += normalizeSettingSendValue(opt(index))
  }
  return result
}

/**
 * Recurses through nested objects and arrays, so the result holds only Kotlin maps, lists and leaf
 * values; leaves such as numbers and strings pass through unchanged.
 */
private fun normalizeSettingSendValue(value: Any?): Any? {
  return when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toSettingSendMap()
    is JSONArray -> value.toSettingSendList()
    is Map<*, *> -> value.entries.mapNotNull { (key, item) ->
      (key as? String)?.let { it to normalizeSettingSendValue(item) }
    }.toMap()
    is List<*> -> value.map { normalizeSettingSendValue(it) }
    else -> value
  }
}

/**
 * Relative path passed to httpManager.post.
 */
private const val API_SEND_CONTRACT_TEMPLATE = "contract/template/send"
