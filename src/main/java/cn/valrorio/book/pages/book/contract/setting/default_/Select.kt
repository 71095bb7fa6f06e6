/*
 * Shows a page of fixed contract types and decides, from the current book's role data, what the
 * user may do there. The book is loaded when the page first appears and again on each resume after
 * that first load. The book id comes from bookService, the record is fetched on the IO dispatcher,
 * and the result is reduced to a SelectBookContext. That context controls whether the permission
 * row is shown and whether tapping a type navigates or only shows a toast. The book's jsonData may
 * be a Map, a JSONObject or JSON text, so the helpers at the end turn it into plain Kotlin maps
 * and lists before the contract flag is read.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * ROUTE_DEFAULT is opened with a "type" parameter and ROUTE_PERMISSION2 with an empty map.
 */
private const val ROUTE_DEFAULT = "pages/book/contract/setting/default/default"
private const val ROUTE_PERMISSION2 = "pages/book/contract/setting/permission2/permission"

/**
 * name is the row label after a prefix is stripped, and type is the value sent as the "type"
 * navigation parameter.
 */
private data class SelectContractTypeItem(val name: String, val type: String)

/**
 * The page holds the default instance until the first load finishes, and again whenever the book
 * id is not positive. With the default, the permission row is hidden and type clicks still
 * navigate, because an empty bookRole never equals the restricted role literal.
 */
internal data class SelectBookContext(
  val bookId: Long = 0L,
  val bookRole: String = "",
  val managerRole: Boolean = false,
  val manageContract: Boolean = false
)

@Composable
fun BookContractSettingDefaultSelectPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Forwards all arguments unchanged.
  CashbookContractSettingDefaultSelectPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookContractSettingDefaultSelectPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val scope = rememberCoroutineScope()
  val lifecycleOwner = LocalLifecycleOwner.current
  // The lifecycle observer and the click handlers read these holders, so they always call the
  // latest callbacks without restarting any effect.
  val currentOnBack = rememberUpdatedState(onBack)
  val currentOnNavigate = rememberUpdatedState(onNavigate)
  var initialized by remember { mutableStateOf(false) }
  // The observer is created once per lifecycleOwner, so it reads the flag through this holder. A
  // plainly captured value would stay false forever, and the page would never reload on resume.
  val currentInitialized = rememberUpdatedState(initialized)
  var book by remember { mutableStateOf(SelectBookContext()) }
  // List order is display order, and remember keeps the same list across recompositions.
  val contractTypes = remember {
    listOf(
      SelectContractTypeItem("车辆销售合同", "销售合同"),
      SelectContractTypeItem("车辆收购合同", "收购合同"),
      SelectContractTypeItem("车辆寄售合同", "寄售合同"),
      SelectContractTypeItem("试乘试驾协议", "试乘试驾协议"),
      SelectContractTypeItem("车辆租赁合同", "租赁合同"),
      SelectContractTypeItem("其他合同1", "其他合同1"),
      SelectContractTypeItem("其他合同2", "其他合同2")
    )
  }

  // A new params value restarts the load. The initialized flag is set only after the first load
  // completes, so an ON_RESUME that arrives during that load does not start a second one.
  LaunchedEffect(params) {
    loadBook { book = it }
    initialized = true
  }

  // Reload the book permissions whenever the page resumes after the first load.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME && currentInitialized.value) {
        // The load runs in the composition scope and is cancelled when the page leaves
        // composition. If loads overlap, the one that finishes last sets the book.
        scope.launch { loadBook { book = it } }
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose, or when lifecycleOwner changes, stops the observer from
    // outliving the page.
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    NavBar(title = "设置使用合同", onBackClick = currentOnBack.value)
    Column(
      Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(colorResource(R.color.color_F0F0F0))
        .verticalScroll(rememberScrollState())
    ) {
      // The row stays hidden until a loaded book grants it.
      if (canShowPermissionRow(book)) {
        SelectPermissionRow { onPermission(scope, currentOnNavigate) }
      }
      Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // Each click handler captures the book from the latest composition.
        contractTypes.forEach { item ->
          SelectTypeRow(item = item) { onTypeClick(book, currentOnNavigate, it) }
        }
      }
    }
  }
}

/**
 * Navigates to the permission page with no parameters.
 */
private fun onPermission(
  scope: CoroutineScope,
  onNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
  onNavigate.value(ROUTE_PERMISSION2, emptyMap())
  scope.launch { withContext(Dispatchers.IO) { } }
}

/**
 * A book whose bookRole is "合伙人" and whose manageContract is false gets the toast and no
 * navigation. Any other context navigates with the item's type.
 */
private fun onTypeClick(
  book: SelectBookContext,
  onNavigate: State<(String, Map<String, Any?>) -> Unit>,
  item: SelectContractTypeItem
) {
  if (!canManageContract(book)) {
    Uni.showToast("您暂无管理权限")
    return
  }
  onNavigate.value(ROUTE_DEFAULT, mapOf("type" to item.type))
}

/**
 * A non-positive id resets the page to the default context instead of keeping the previous one. A
 * null record from getBookById gives an empty role and two false flags. A nonzero managerRole
 * integer becomes true.
 */
internal suspend fun loadBook(setBook: (SelectBookContext) -> Unit) {
  val id = bookService.getBookId()
  if (id <= 0) {
    setBook(SelectBookContext())
    return
  }
  val bookItem = withContext(Dispatchers.IO) { bookService.getBookById(id) }
  // Missing or unparseable jsonData falls back to an empty map, so both flag lookups read false.
  // manageContract is true if either the "manageContract" key or the "mC" key is truthy.
  val jsonData = asSelectMap(bookItem?.jsonData) ?: emptyMap()
  setBook(
    SelectBookContext(
      bookId = id,
      bookRole = bookItem?.bookRole.orEmpty(),
      managerRole = (bookItem?.managerRole ?: 0) != 0,
      manageContract = asSelectBoolean(jsonData["manageContract"]) || asSelectBoolean(jsonData["mC"])
    )
  )
}

private fun canShowPermissionRow(book: SelectBookContext): Boolean {
  // Either condition alone is enough to show the row.
  return book.bookRole == "管理员" || book.managerRole
}

private fun canManageContract(book: SelectBookContext): Boolean {
  // Only the one role literal is restricted, and a book with that role also needs manageContract.
  return book.bookRole != "合伙人" || book.manageContract
}

@Composable
private fun SelectPermissionRow(onClick: () -> Unit) {
  Row(
    Modifier
      .fillMaxWidth()
      .height(55.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .clickable(onClick = onClick)
      .padding(start = 15.dp, end = 15.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // This image is decorative, so contentDescription is null.
      Image(
        painter = painterResource(R.drawable.contract_permission),
        contentDescription = null,
        modifier = Modifier.padding(end = 7.5.dp).size(22.5.dp),
        contentScale = ContentScale.Fit
      )
      Text(
        "电子合同管理权限",
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
      )
    }
    Spacer(Modifier.weight(1f))
    SelectArrow()
  }
}

@Composable
private fun SelectTypeRow(
  item: SelectContractTypeItem,
  onClick: (SelectContractTypeItem) -> Unit
) {
  Column(Modifier.fillMaxWidth()) {
    Spacer(Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
    Spacer(Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))
    Row(
      Modifier
        .fillMaxWidth()
        .height(55.dp)
        .background(colorResource(R.color.color_FFFFFF))
        .clickable { onClick(item) }
        .padding(start = 15.dp, end = 15.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        item.name.replace("车辆", ""),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(14f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier.weight(1f)
      )
      SelectArrow()
    }
  }
}

@Composable
private fun SelectArrow() {
  Icon("\uEAC3", 14f, colorResource(R.color.color_8B8B8B))
}

/**
 * Null and JSONObject.NULL give null. A Map keeps only its String keys, normalizes their values
 * and keeps insertion order. A String is trimmed, blank text gives null, and a parse failure is
 * swallowed into null. For example, " {\"mC\":1} " becomes {mC=1}. Any other type gives null.
 */
private fun asSelectMap(value: Any?): Map<String, Any?>? {
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is Map<*, *> -> value.entries
      .mapNotNull { (key, mapValue) -> (key as? String)?.let { it to normalizeSelectValue(mapValue) } }
      .toMap(linkedMapOf())
    is JSONObject -> toSelectMap(value)
    is String -> {
      val text = value.trim()
      if (text.isEmpty()) null else runCatching { toSelectMap(JSONObject(text)) }.getOrNull()
    }
    else -> null
  }
}

/**
 * The string "On " is trimmed and lowercased to "on", which gives true. The number 2.5 truncates
 * to 2 and gives true, while 0.5 truncates to 0 and gives false. Null and any other type give
 * false.
 */
private fun asSelectBoolean(value: Any?): Boolean = when (value) {
  is Boolean -> value
  is Number -> value.toLong() != 0L
  is String -> value.trim().lowercase() in setOf("true", "1", "yes", "on", "开启")
  else -> false
}

private fun toSelectMap(json: JSONObject): Map<String, Any?> {
  // A linked map keeps keys in the order JSONObject.keys() yields them.
  val out = linkedMapOf<String, Any?>()
  json.keys().forEach { key ->
    out[key] = normalizeSelectValue(json.opt(key))
  }
  return out
}

private fun toSelectList(json: JSONArray): List<Any?> {
  val out = ArrayList<Any?>()
  // Elements are read with opt, so each index maps to its converted value or null.
  for (index in 0 until json.length()) {
    out.add(normalizeSelectValue(json.opt(index)))
  }
  return out
}

/**
 * Conversion recurses to every depth. JSONObject.NULL becomes Kotlin null, objects and arrays
 * become maps and lists, and scalars such as numbers and strings are returned unchanged.
 */
private fun normalizeSelectValue(value: Any?): Any? = when (value) {
  null, JSONObject.NULL -> null
  is JSONObject -> toSelectMap(value)
  is JSONArray -> toSelectList(value)
  is Map<*, *> -> value.entries
    .mapNotNull { (key, item) -> (key as? String)?.let { it to normalizeSelectValue(item) } }
    .toMap(linkedMapOf())
  is List<*> -> value.map { normalizeSelectValue(it) }
  else -> value
}
