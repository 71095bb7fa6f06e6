/*
 * Renders a Compose screen for picking one parking store or site from a book's custom items and
 * reporting the choice back by event. The three public entry points all lead to CarportScreen. It
 * parses route params into CarportRouteState, resolves the book and loads items on the IO
 * dispatcher, then reloads them on each resume once initialized. Item taps and the custom button
 * both pass through checkOverviewAuth before anything changes, and all of them read the same
 * remembered state. The asMap, asString, asLong and asBoolean helpers turn loosely typed params,
 * JSONObject values and JSON strings into typed fields with fallback defaults.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Logger tagged for this screen; loadCarportItems uses it only when loading fails.
 */
private val logger = Logger("Carport")

/**
 * Public entry point that forwards unchanged to BookCarCarportCarportPage; with the defaults no
 * callback event is fired and the book comes from the current book.
 */
@Composable
fun Carport(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  BookCarCarportCarportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 停放门店/场地选择页面的 Compose 实现。
 *
 * 功能点：
 * - 顶部导航，自定义按钮跳转 pages/book/common/custom/edit
 * - 搜索输入框，根据 searchText 过滤 customItems
 * - 列表管理停放项目（来自 bookItemsService.getCarportItems）
 * - 点击已选项目可取消选中；选择后触发回调事件并自动 navigateBack
 *
 * 组件结构：
 * NavBar -> SearchInputBar -> LazyColumn(items: CarportItemRow)。
 */
private const val ROUTE_CUSTOM_EDIT = "pages/book/common/custom/edit"

/**
 * Second entry point with the same signature and defaults, forwarding to the same page.
 */
@Composable
fun CarportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  BookCarCarportCarportPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarCarportCarportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  CarportScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all screen state in remembered MutableState, so the local functions and the lifecycle
 * observer read current values when they run rather than values captured at first composition.
 */
@Composable
private fun CarportScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  // Scope tied to this composition; the resume reload and the delayed back navigation are
  // cancelled if the screen leaves composition.
  val coroutineScope = rememberCoroutineScope()
  val lifecycleOwner = LocalLifecycleOwner.current
  // Wrapped with rememberUpdatedState so the delayed back call and click handlers use the latest
  // callbacks passed by the caller.
  val currentOnBack by rememberUpdatedState(onBack)
  val currentOnNavigate by rememberUpdatedState(onNavigate)
  var route by remember { mutableStateOf(CarportRouteState()) }
  // Selection is tracked by both name and id; id 0 means no id, and the row highlight compares
  // names only.
  var currentItem by remember { mutableStateOf("") }
  var currentItemId by remember { mutableStateOf(0L) }
  var searchText by remember { mutableStateOf("") }
  var customItems by remember { mutableStateOf<List<BookCustomItem>>(emptyList()) }
  // Starts true so editing is not blocked before the IO check finishes; replaced by the
  // CheckOverviewAuth result on load and on each resume.
  var overviewAuthStore by remember { mutableStateOf(true) }
  // Guards the resume reload: it is false while the LaunchedEffect is loading, so a resume during
  // startup does not start a second load.
  var initialized by remember { mutableStateOf(false) }
  // Editing needs the book open, no target-member view and the overview check passing; for
  // example, closed=true gives false whatever the other two are.
  val canEdit = !route.closed && !route.hasTarget && overviewAuthStore
  val filteredItems =
      remember(customItems, searchText) {
        // 名称与搜索文本互相包含即视为匹配。
        customItems.filter { item ->
          val displayName = item.displayName
          // Matching is two-way substring: search "North" matches item "North Lot", and search
          // "North Lot B" also matches "North Lot"; a blank search keeps every item.
          searchText.isBlank() || displayName.contains(searchText) || searchText.contains(displayName)
        }
      }
  // Separates an empty search result from a book that has no items.
  val emptyText = if (searchText.isNotBlank()) "无搜索项目" else "暂无停放门店/场地"

  fun applyLoadedItems(loadedItems: List<BookCustomItem>) {
    // 同步列表并在项目集合变更后修正选中状态，防止坏选择。
    customItems = loadedItems
    // The id is tried first: if currentItemId is 5 and loaded item 5 is now named "East Gate", the
    // selection takes the new name.
    val loadedItem = loadedItems.firstOrNull { it.id == currentItemId && currentItemId > 0L }
    loadedItem?.let { currentItem = it.displayName }
    // Keeps the selection when nothing is selected or the name still exists; otherwise, for
    // example a selected "Lot A" that is no longer in the list, it clears the name, the id and the
    // search text.
    if (currentItem.isEmpty() || loadedItems.any { it.displayName == currentItem }) {
      return
    }
    currentItem = ""
    searchText = ""
    currentItemId = 0L
  }

  // Restarts whenever params changes by equality, re-reading the route and reloading from scratch.
  LaunchedEffect(params) {
    initialized = false
    // 先同步解析路由参数并恢复选中项。
    val routeState = toCarportRouteState(params)
    currentItem = routeState.item
    currentItemId = routeState.itemId
    route = routeState

    // 在 IO 上解析账本、总览权限与自定义项目。
    val resolvedBook = withContext(Dispatchers.IO) { resolveBook(routeState.book) }
    route = routeState.copy(book = resolvedBook)
    // The IO steps run in this order because the auth check and the item load both need the
    // resolved book and its bookId.
    overviewAuthStore = withContext(Dispatchers.IO) { CheckOverviewAuth(resolvedBook)() }
    val loadedItems = withContext(Dispatchers.IO) { loadCarportItems(resolvedBook.bookId) }
    applyLoadedItems(loadedItems)
    // Only from here on can ON_RESUME trigger a reload.
    initialized = true
  }

  // Adds the observer for this lifecycle owner and removes it on dispose or when the owner
  // changes.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      // 页面恢复时重新加载总览权限与自定义项目。
      if (event == Lifecycle.Event.ON_RESUME && initialized && route.book.bookId > 0L) {
        coroutineScope.launch {
          // route is read through its state when the event fires, so this is the book resolved by
          // the LaunchedEffect; the reload runs only when its bookId is positive.
          val resolvedBook = route.book
          overviewAuthStore = withContext(Dispatchers.IO) { CheckOverviewAuth(resolvedBook)() }
          val loadedItems = withContext(Dispatchers.IO) { loadCarportItems(resolvedBook.bookId) }
          applyLoadedItems(loadedItems)
        }
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  fun showAlertDialog(content: String) {
    Uni.showModal(title = "提示", content = content, showCancel = false, cancelText = "取消", confirmText = "确定")
  }

  // Returns true when editing is allowed; otherwise it shows the notice for the first failing
  // condition, checked in the order closed, target view, overview, and returns false.
  fun checkOverviewAuth(): Boolean {
    if (canEdit) return true
    when {
      route.closed -> showAlertDialog("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
      route.hasTarget -> {
        // Falls back to a generic member label when the target has no name.
        val targetName = route.targetName.ifBlank { "目标成员" }
        showAlertDialog("您正在以${targetName}的身份查看车辆无法操作！")
      }
      else -> showAlertDialog("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    }
    return false
  }

  fun openCustomEdit() {
    // 路由变更前先校验模式/权限，避免越权操作。
    if (!checkOverviewAuth()) return
    // When viewing as a target member, that member's role decides; otherwise the book's role does.
    // The admin role label, managerRole or customItem each grant access.
    val customRole = if (route.hasTarget) route.targetBookRole else route.book.bookRole
    val isManager = customRole == "管理员" || route.book.managerRole || route.book.customItem
    if (!isManager) {
      showAlertDialog("您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。")
      return
    }
    // Passes the book and the full item list, not the filtered one, to the edit page; after
    // returning, the ON_RESUME reload fetches the items again.
    currentOnNavigate(ROUTE_CUSTOM_EDIT, mapOf(
        "title" to "编辑停放门店/场地",
        "type" to "carport",
        "book" to route.book.toRouteMap(),
        "customItems" to customItems.map { it.toRouteMap() },
    ))
  }

  fun emitSelection() {
    // 无回调 ID 时不派发事件。
    if (route.callbackId.isBlank()) return
    // The name goes under both item and name and the id under both itemId and id; after a
    // deselect, listeners receive an empty name and 0.
    EventUtil.fire(route.callbackId, mapOf(
        "item" to currentItem,
        "name" to currentItem,
        "itemId" to currentItemId,
        "id" to currentItemId,
    ))
  }

  fun selectItem(item: BookCustomItem) {
    // 校验权限后切换选择，派发回调并在短暂延迟后返回。
    if (!checkOverviewAuth()) return
    val name = item.displayName
    val id = item.id
    // Tapping the selected item again deselects it; the comparison is by name, so items sharing a
    // name toggle each other.
    if (currentItem == name) {
      currentItem = ""
      currentItemId = 0L
    } else {
      currentItem = name
      currentItemId = id
    }
    emitSelection()
    // Back navigation runs 100 ms after the event has fired, and it also happens after a deselect.
    coroutineScope.launch {
      delay(100)
      currentOnBack()
    }
  }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.color_F0F0F0)),
  ) {
    NavBar(
      title = "停放门店/场地",
      onBackClick = currentOnBack,
      rightButton = {
        Text(
          text = "自定义",
          color = colorResource(id = R.color.color_333333),
          fontSize = displayService.getFontSize(16f).sp,
          fontWeight = FontWeight.Bold,
          modifier =
            Modifier
              .padding(end = 15.dp)
              .clickable { openCustomEdit() },
        )
      },
    )
    // 将过滤器 `searchText` 绑定到列表上，实现实时交互。
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .height(50.dp)
          .background(colorResource(id = R.color.color_FFFFFF))
          .padding(horizontal = 15.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      SearchInputBar(
        modifier = Modifier.fillMaxWidth(),
        placeholder = "快速搜索",
        text = searchText,
        onTextChange = { searchText = it },
      )
    }
    // weight(1f) gives the list all the height left below the nav bar and the search row.
    LazyColumn(
      modifier =
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .background(colorResource(id = R.color.color_F0F0F0)),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      if (filteredItems.isEmpty()) {
        // 空态文本作为列表第一项放入，跟随滚动
        item {
          Text(
            text = emptyText,
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier.padding(top = 150.dp),
          )
        }
      } else {
        // Keys join id and name, for example "7-North Lot", so a renamed item gets a new key.
        items(filteredItems, key = { item -> "${item.id}-${item.displayName}" }) { item ->
          val itemName = item.displayName
          val isSelected = currentItem == itemName
          CarportItemRow(
            itemName = itemName,
            selected = isSelected,
            onTap = {
              selectItem(item)
            },
          )
        }
      }
      // The bottom spacer is always appended, even under the empty-state text.
      item { BottomSpace() }
    }
  }
}

internal suspend fun resolveBook(routeBook: CarportBookData): CarportBookData {
    // 路由账本存在时保持不变，否则加载当前激活账本。
    if (routeBook.bookId > 0L) return routeBook
    val currentBook = bookService.getCurrentBook() ?: return routeBook
    return currentBook.toCarportBookData()
}

/**
 * Returns an empty list both for an unresolved book and when getCarportItems throws; the failure
 * is only logged with its message.
 */
internal suspend fun loadCarportItems(bookId: Long): List<BookCustomItem> {
    // 账本未确定时返回空列表；加载失败时记录日志并返回空列表。
    if (bookId <= 0L) return emptyList()
    return runCatching { bookItemsService.getCarportItems(bookId, true) }
        .getOrElse {
          logger.error("[Carport] load custom items failed", it.message.orEmpty())
          emptyList()
        }
}

/**
 * managerRole > 0 becomes true; customItem is read from jsonData, which asMap accepts as a map, a
 * JSONObject or a JSON string, and unparsable data gives false.
 */
private fun BookEntity.toCarportBookData(): CarportBookData {
    // customItem 标志保存在 jsonData 中。
    val jsonSnapshot = jsonData.asMap().orEmpty()
    return CarportBookData(
        bookId = bookId,
        bookRole = bookRole,
        managerRole = managerRole > 0,
        customItem = jsonSnapshot["customItem"].asBoolean(),
    )
}

/**
 * Serializes an item for the edit page with its id, itemName, name and sort.
 */
private fun BookCustomItem.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "itemName" to itemName,
    "name" to name,
    "sort" to sort,
)

/**
 * callbackId falls back to event only when callbackId is missing or null; a missing book gives the
 * default CarportBookData; any target that parses as a map, even an empty one, sets hasTarget.
 */
private fun toCarportRouteState(params: Map<String, Any?>): CarportRouteState {
    val target = params["target"].asMap()
    return CarportRouteState(
        item = params["item"].asString(),
        itemId = params["itemId"].asLong(),
        callbackId = (params["callbackId"] ?: params["event"]).asString(),
        book = params["book"].asMap()?.toCarportBookData() ?: CarportBookData(),
        closed = params["closed"].asBoolean(),
        hasTarget = target != null,
        targetName = target?.get("name").asString(),
        targetBookRole = target?.get("bookRole").asString(),
    )
}

/**
 * Each field falls back to its helper default, so a missing bookId becomes 0 and sends resolveBook
 * to the current book.
 */
private fun Map<String, Any?>.toCarportBookData(): CarportBookData = CarportBookData(
  bookId = this["bookId"].asLong(),
  bookRole = this["bookRole"].asString(),
  managerRole = this["managerRole"].asBoolean(),
  customItem = this["customItem"].asBoolean(),
)

// 支持 Map、JSONObject 以及 JSON 字符串；无法解析时返回 null。
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> {
      // Copies entries one level deep; nested JSONObject values and JSONObject.NULL are stored
      // unchanged and handled by the other helpers.
      val map = LinkedHashMap<String, Any?>()
      val iterator = keys()
      while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
      }
      map
    }
    is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
    else -> null
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL is treated like null, so an explicit JSON null gives the default rather than
    // the text "null".
    if (this != null && this != JSONObject.NULL) {
      if (this is String) return this
      // Numbers and booleans use toString, for example 12.0 becomes "12.0"; other types such as
      // maps give the default.
      if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * Doubles truncate (12.9 becomes 12); strings must be whole integers, so "12.5" or JSONObject.NULL
 * gives the default 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
      // Case and surrounding spaces are ignored, so " Yes " is true while "on" is false; numbers
      // go through toInt, so 0.5 counts as false.
      val value = trim().lowercase()
      value == "true" || value == "1" || value == "yes"
    }
    else -> defaultValue
}

/**
 * Fixed 50 dp white row where the whole row is the tap target and the check icon shows only when
 * selected.
 */
@Composable
private fun CarportItemRow(
    itemName: String,
    selected: Boolean,
    onTap: () -> Unit,
) {
  // 行结构：名称 + 选中时的对号 + 底部分隔线。
  Box(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(50.dp)
        .background(colorResource(id = R.color.color_FFFFFF))
        .clickable { onTap() },
    contentAlignment = Alignment.TopStart,
  ) {
    val itemNameLabel = itemName

    Row(
      modifier = Modifier.fillMaxSize(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // 选中项使用红色文字，未选中使用深灰色。
      Text(
        text = itemNameLabel,
        color =
          colorResource(
            id =
              if (selected) {
                // Color for the selected item's name.
                R.color.color_C40000
              } else {
                R.color.color_454545
              },
          ),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        modifier =
          Modifier
            .weight(1f)
            .padding(start = 15.dp, end = 15.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (selected) {
        // Decorative icon, so it has no content description; the end padding keeps it away from
        // the right edge.
        Image(
          painter = painterResource(id = R.drawable.check),
          contentDescription = null,
          modifier =
            Modifier
              .padding(end = 50.dp)
              .size(20.dp),
        )
      }
    }
    // 底部分隔线。
    Box(
      modifier =
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .height(0.5.dp)
          .background(colorResource(id = R.color.color_DCDCDC)),
    )
  }
}

/**
 * Adds 30 dp of space after the last list row.
 */
@Composable
private fun BottomSpace() {
  Spacer(modifier = Modifier.height(30.dp))
}
