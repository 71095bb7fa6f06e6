/*
 * Builds the balance screen for auxiliary accounting items. It shows a tab per item type fetched
 * from the server, a start and end period picked from voucher dates, a keyword search, and a
 * horizontal pager that renders one AssistcheckBalance per tab. StatAssistcheckPage holds all
 * screen state and writes a snapshot to AssistcheckPageStateCache after each change through
 * savePageState. On entry it restores that snapshot, looked up by bookset id, instead of calling
 * the network. The helpers at the end coerce loosely typed responses (maps, org.json objects, JSON
 * strings) into plain Kotlin values, and periods are handled as "year-month" strings.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import cn.valrorio.common.components.StandardTabItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance.AssistcheckBalance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * On first composition, and again whenever params changes, it resolves the bookset id and either
 * restores the cached snapshot or loads tabs and then dates. params is used only as that effect
 * key; the child pages get their own parameter map built below.
 */
@Composable
fun StatAssistcheckPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val logger = remember { Logger("StatAssistcheck") }
  val scope = rememberCoroutineScope()
  val controller = remember { LabelPickerController() }
  val userId = remember { getUserService().getRuntimeUserId() }
  var activeTabIndex by remember { mutableIntStateOf(0) }
  var tabs by remember { mutableStateOf<List<AssistcheckTabItem>>(emptyList()) }
  var dates by remember { mutableStateOf<List<String>>(emptyList()) }
  var sdate by remember { mutableStateOf(getAssistcheckCurrentYearMonth()) }
  var edate by remember { mutableStateOf(getAssistcheckCurrentYearMonth()) }
  var keyword by remember { mutableStateOf("") }
  var searchKeyword by remember { mutableStateOf("") }
  var searchVersion by remember { mutableIntStateOf(0) }
  // Which date ("sdate" or "edate") the open picker is editing
  var pickerTarget by remember { mutableStateOf("") }
  // Starts from the bookset service's current id; ensureContext may later replace it with the
  // stored last bookset id.
  var bsId by remember { mutableLongStateOf(getBooksetManagerService().getCurrentBsId()) }
  // The page count lambda reads tabs, so the pager grows or shrinks whenever the tab list is
  // replaced.
  val pagerState = rememberPagerState(pageCount = { tabs.size })
  // Nothing is cached while bsId is zero or negative, so a snapshot is never stored under an
  // unresolved bookset.
  fun savePageState() {
    val id = bsId
    if (id <= 0) { return }
    AssistcheckPageStateCache.save(
      AssistcheckPageSnapshot(
        bsId = id,
        activeTabIndex = activeTabIndex,
        tabs = tabs,
        dates = dates,
        sdate = sdate,
        edate = edate,
        keyword = keyword,
        searchKeyword = searchKeyword,
        searchVersion = searchVersion,
      )
    )
  }
  // Uses the service's current id when it is positive. Otherwise it reads "lastBooksetId" from
  // storage through asAssistcheckLong, which accepts a number or a numeric string, and any failure
  // yields 0. bsId is overwritten in both branches, so a 0 result also resets it.
  suspend fun ensureContext(): Long {
    val currentBsId = getBooksetManagerService().getCurrentBsId()
    if (currentBsId > 0) { bsId = currentBsId; return currentBsId }
    val value = runCatching { asAssistcheckLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L)) }.getOrElse { 0L }
    bsId = value
    return value
  }
  suspend fun loadTabs() {
    // Reuses bsId when it is already positive and resolves the context only when it is not.
    val currentBsId = if (bsId > 0) { bsId } else { ensureContext() }
    if (userId <= 0 || currentBsId <= 0) { return }
    try {
      // The request runs on the IO dispatcher; the state writes that follow run back on the
      // composition's coroutine context.
      val res = withContext(Dispatchers.IO) { getHttpManager().post<Map<String, Any?>>("finance/assistcheck/types/get", mapOf("uid" to userId, "bsId" to currentBsId)) }
      if (assistcheckResponseCode(res) == 200) {
        val data = asAssistcheckMap(res["data"])
        val types = asAssistcheckList(data?.get("types"))
        val list = types.mapNotNull { item -> asAssistcheckMap(item)?.let { toAssistcheckTabItem(it) } }
        tabs = list
        // Keeps the selected tab in range for the new list. For example, index 5 with 3 tabs
        // becomes 2, and an empty list gives 0.
        activeTabIndex = if (list.isEmpty()) { 0 } else if (activeTabIndex > list.size - 1) { list.size - 1 } else { activeTabIndex }
        savePageState()
        return
      }
      // A non-200 code shows the server's "msg", or the default text when msg is missing or blank.
      Uni.showToast(asAssistcheckString(res["msg"], "加载失败"))
    } catch (e: Exception) {
      // Cancellation is rethrown so that leaving the screen stops the coroutine instead of showing
      // a network-error toast.
      if (e is CancellationException) { throw e }
      logger.error("[StatAssistcheck] getTabList failed", e.message ?: e)
      Uni.showToast("网络异常，请稍后再试")
    }
  }
  suspend fun loadDates() {
    val currentBsId = if (bsId > 0) { bsId } else { ensureContext() }
    if (userId <= 0 || currentBsId <= 0) { return }
    try {
      val res = withContext(Dispatchers.IO) { getHttpManager().post<Map<String, Any?>>("finance/voucher/date/get", mapOf("uid" to userId, "bsId" to currentBsId)) }
      // Unlike loadTabs, a non-200 code here is ignored without a toast, and dates and the period
      // range keep their current values.
      if (assistcheckResponseCode(res) != 200) { return }
      val data = asAssistcheckMap(res["data"])
      val raw = asAssistcheckList(data?.get("dates"))
      // Numeric entries become strings through asAssistcheckString; null and blank entries are
      // dropped.
      val list = raw.mapNotNull { item ->
        val date = asAssistcheckString(item)
        if (date.isNotBlank()) { date } else { null }
      }
      dates = list
      // Both ends of the range default to the last date in server order. For example, ["2023-11",
      // "2024-02"] sets sdate and edate to "2024-02". With no dates, the range stays at the
      // current month and no snapshot is saved here.
      val last = list.lastOrNull().orEmpty()
      if (last.isNotBlank()) {
        sdate = last
        edate = last
        savePageState()
      }
    } catch (e: Exception) {
      if (e is CancellationException) { throw e }
      logger.error("[StatAssistcheck] getDate failed", e.message ?: e)
      Uni.showToast("网络异常，请稍后再试")
    }
  }
  // The cache is cleared only on back, so the next visit reloads from the server;
  // navigateFromBalance saves instead, so returning from a child route restores the screen.
  fun leavePage() {
    AssistcheckPageStateCache.clear()
    onBack()
  }
  LaunchedEffect(params) {
    val currentBsId = ensureContext()
    val snapshot = AssistcheckPageStateCache.get(currentBsId)
    if (snapshot != null) {
      tabs = snapshot.tabs
      dates = snapshot.dates
      sdate = snapshot.sdate
      edate = snapshot.edate
      keyword = snapshot.keyword
      searchKeyword = snapshot.searchKeyword
      searchVersion = snapshot.searchVersion
      // The saved index is clamped against the restored tabs, with 0..0 when there are none.
      activeTabIndex = snapshot.activeTabIndex.coerceIn(0, if (tabs.isEmpty()) { 0 } else { tabs.lastIndex })
      return@LaunchedEffect
    }
    // Runs sequentially, tabs first and then dates. Each call returns early without a positive
    // user id and bookset id.
    loadTabs()
    loadDates()
  }
  // Opens the shared picker for one end of the range. The choice is confirmed into sdate or edate
  // according to target.
  fun openDatePicker(target: String) {
    Uni.hideKeyboard()
    val options = toAssistcheckDateOptions(dates)
    // With no parseable dates, the picker does not open at all.
    if (options.isEmpty()) { return }
    val current = if (target == "sdate") { sdate } else { edate }
    // A blank period preselects the current month in the picker.
    val source = current.ifBlank { getAssistcheckCurrentYearMonth() }
    // The target is kept in state because onConfirm reads pickerTarget when the user confirms, not
    // when the picker opens.
    pickerTarget = target
    controller.open(LabelPickerOptions(data = options, value = resolveAssistcheckPickerIndexes(source, options), onConfirm = { result ->
      val next = toAssistcheckPickedYearMonth(result, options) ?: return@LabelPickerOptions
      val value = "${next.first}-${padAssistcheckMonth(next.second)}"
      if (pickerTarget == "sdate") {
        // Keeps start at or before end. Picking 2024-05 while edate is 2024-03 sets sdate to
        // 2024-03.
        sdate = if (compareAssistcheckYearMonth(value, edate) > 0) { edate } else { value }
      } else if (pickerTarget == "edate") {
        // Mirrors the start rule. Picking 2024-01 while sdate is 2024-03 sets edate to 2024-03.
        edate = if (compareAssistcheckYearMonth(sdate, value) > 0) { sdate } else { value }
      }
      savePageState()
    }))
  }
  // activeTabIndex is set before the animated scroll, so the tab highlights at once and the pager
  // effect below finds nothing to change when the scroll settles.
  fun onTabClick(index: Int) {
    if (index == activeTabIndex) { return }
    activeTabIndex = index
    savePageState()
    scope.launch { pagerState.animateScrollToPage(index) }
  }
  // Only submitting copies the typed keyword into searchKeyword. searchVersion rises on every
  // submit, so searching the same keyword twice still changes the params given to each page.
  fun onSearch() {
    searchKeyword = keyword
    searchVersion += 1
    savePageState()
  }
  fun navigateFromBalance(route: String, target: Map<String, Any?>) {
    savePageState()
    onNavigate(route, target)
  }
  // Swiping the pager updates the selected tab and saves it.
  LaunchedEffect(pagerState.currentPage) {
    if (activeTabIndex != pagerState.currentPage) {
      activeTabIndex = pagerState.currentPage
      savePageState()
    }
  }
  // Moves the pager without animation when the tabs arrive or the index changes elsewhere, for
  // example after a snapshot restore. It is skipped while there are no tabs, because the pager has
  // no pages then.
  LaunchedEffect(tabs.size, activeTabIndex) {
    if (tabs.isEmpty()) { return@LaunchedEffect }
    val target = activeTabIndex.coerceIn(0, tabs.lastIndex)
    if (target != pagerState.currentPage) { pagerState.scrollToPage(target) }
  }
  // The index is clamped again here, since activeTabIndex can briefly exceed the tab list while
  // state is being restored.
  AssistcheckScreen(
    list = tabs,
    activeTabIndex = activeTabIndex.coerceIn(0, if (tabs.isEmpty()) { 0 } else { tabs.lastIndex }),
    pagerStatePage = pagerState.currentPage,
    sdate = sdate,
    edate = edate,
    onBack = { leavePage() },
    onTabClick = { onTabClick(it) },
    keyword = keyword,
    onKeywordChange = { keyword = it; savePageState() },
    onSearch = { onSearch() },
    onStartDateClick = { openDatePicker("sdate") },
    onEndDateClick = { openDatePicker("edate") },
    pager = {
      HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))) { page ->
      val tab = tabs.getOrNull(page) ?: return@HorizontalPager
      // Each page gets its tab's id, the current period range and the submitted keyword; typing
      // alone does not change this map.
      val moduleParams = mapOf("typeId" to tab.id, "sdate" to sdate, "edate" to edate, "keyword" to searchKeyword, "searchVersion" to searchVersion, "hideFilter" to true, "hideDateFilter" to true)
      AssistcheckBalance(
        params = moduleParams,
        onNavigate = { route, target -> navigateFromBalance(route, target) },
      )
    } },
  )
  // Drawn after the screen so the picker opened through controller.open appears above it.
  LabelPicker(controller)
}

/**
 * Stateless layout that stacks the nav bar, tabs, date and search row, and pager in a column. The
 * pager slot runs in ColumnScope so it can take the remaining height with weight.
 */
@Composable
private fun AssistcheckScreen(list: List<AssistcheckTabItem>, activeTabIndex: Int, pagerStatePage: Int, sdate: String, edate: String, onBack: () -> Unit, onTabClick: (Int) -> Unit, keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit, pager: @Composable ColumnScope.() -> Unit) {
  Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    NavBar("辅助核算项目余额表", onBackClick = onBack)
    AssistcheckTabs(list = list, activeTabIndex = activeTabIndex, pagerStatePage = pagerStatePage, onTabClick = onTabClick)
    AssistcheckDateRow(sdate = sdate, edate = edate, keyword = keyword, onKeywordChange = onKeywordChange, onSearch = onSearch, onStartDateClick = onStartDateClick, onEndDateClick = onEndDateClick)
    pager()
  }
}

/**
 * Two fixed-width period buttons joined by a short dash, followed by a search field that takes the
 * rest of the row.
 */
@Composable
private fun AssistcheckDateRow(sdate: String, edate: String, keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
  Row(modifier = Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    AssistcheckDateButton(toAssistcheckPeriodText(sdate), onStartDateClick)
    Box(modifier = Modifier.padding(horizontal = 4.dp).width(5.dp).height(1.5.dp).background(colorResource(R.color.color_333333)))
    AssistcheckDateButton(toAssistcheckPeriodText(edate), onEndDateClick)
    Spacer(modifier = Modifier.width(8.dp))
    // Text edits go to onKeywordChange; only the IME search action calls onSearch.
    SearchInputBar(
      modifier = Modifier.weight(1f),
      placeholder = "搜索",
      text = keyword,
      inputFontSize = 12f,
      inputBarBorderRadius = 8f,
      inputBarHeight = 30f,
      inputPaddingLeft = 12f,
      inputPaddingRight = 12f,
      iconLeft = 6f,
      enterKeyType = ImeAction.Search,
      onTextChange = onKeywordChange,
      onTextSubmit = { onSearch() },
    )
  }
}

@Composable
private fun AssistcheckDateButton(text: String, onClick: () -> Unit) {
  // Pressed state is read from this interaction source to swap the background colour, since the
  // ripple indication is turned off.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  val stateColor = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF
  Row(modifier = Modifier.width(112.dp).height(30.dp).clip(RoundedCornerShape(4.dp)).border(width = 0.5.dp, color = colorResource(R.color.color_DCDCDC), shape = RoundedCornerShape(4.dp)).background(colorResource(stateColor)).clickable(interactionSource = interactionSource, indication = null, onClick = onClick).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(text, modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(11f).sp, maxLines = 1)
    Icon("\ueab5", iconSize = 12f, iconColor = colorResource(R.color.color_000000))
  }
}

@Composable
private fun AssistcheckTabs(list: List<AssistcheckTabItem>, activeTabIndex: Int, pagerStatePage: Int, onTabClick: (Int) -> Unit) {
  Column(modifier = Modifier.fillMaxWidth().height(35.5.dp).background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    LazyRow(modifier = Modifier.fillMaxWidth().height(35.dp), verticalAlignment = Alignment.CenterVertically) {
      // The key combines index and id text, so tabs with the same id still get distinct keys. A
      // tab is highlighted if it matches either the selected index or the pager's current page.
      itemsIndexed(list, key = { index, tab -> "tab_${index}_${asAssistcheckDisplayText(tab.id)}" }) { index, tab ->
      StandardTabItem(tab.type, index == activeTabIndex || pagerStatePage == index, 32.5.dp, if (index == 0) 15.dp else 5.dp, { onTabClick(index) }, first = index == 0)
    }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
  }
}

/**
 * The id keeps its original type, number, string or boolean, and falls back to "".
 */
private fun toAssistcheckTabItem(map: Map<String, Any?>): AssistcheckTabItem { return AssistcheckTabItem(id = asAssistcheckSubjectValue(map["id"]), type = asAssistcheckString(map["type"])) }

/**
 * Groups dates into year entries with month children. ["2023-11", "2024-01", "2024-01", "2023-12"]
 * gives 2024 with [1], then 2023 with [11, 12]. Years run newest first; months keep first-seen
 * order and are deduplicated. Entries whose year or month is not a positive integer are skipped.
 */
private fun toAssistcheckDateOptions(dates: List<String>): List<PickerItem> {
  val grouped = linkedMapOf<Int, MutableList<Int>>()
  dates.forEach { date ->
    val parts = date.split("-")
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
    if (year <= 0 || month <= 0) { return@forEach }
    val months = grouped.getOrPut(year) { mutableListOf() }
    if (!months.contains(month)) { months.add(month) }
  }
  return grouped.toSortedMap().map { (year, months) ->
    PickerItem(
      label = "${year}年",
      value = year.toString(),
      children = months.map { month -> PickerItem(label = "${month}期", value = month.toString()) },
    )
  }.asReversed()
}

/**
 * Returns [year index, month index] for the picker's preselection. "2023-12" against the options
 * above gives [1, 1]. An unknown year gives [0, 0], and an unknown month within a known year
 * leaves the month index at 0.
 */
private fun resolveAssistcheckPickerIndexes(source: String, options: List<PickerItem>): List<Int> {
  if (options.isEmpty()) { return listOf(0, 0) }
  val parts = source.split("-")
  val targetYear = parts.getOrNull(0)?.toIntOrNull()
  val targetMonth = parts.getOrNull(1)?.toIntOrNull()
  var dayIndex = 0
  var monthIndex = 0
  options.forEachIndexed { index, item ->
    if (item.value.toIntOrNull() == targetYear) {
      dayIndex = index
      item.children.forEachIndexed { childIndex, child ->
        if (child.value.toIntOrNull() == targetMonth) {
          monthIndex = childIndex
        }
      }
    }
  }
  return listOf(dayIndex, monthIndex)
}

/**
 * Prefers the values the picker reports. If those are missing or not positive, it maps the
 * reported indexes back into options, and returns null when neither route gives a positive year
 * and month.
 */
private fun toAssistcheckPickedYearMonth(result: PickerResult, options: List<PickerItem>): Pair<Int, Int>? {
  val year = result.value.getOrNull(0)?.toIntOrNull()
  val month = result.value.getOrNull(1)?.toIntOrNull()
  if (year != null && month != null && year > 0 && month > 0) {
    return year to month
  }
  val dayIndex = result.index.getOrElse(0) { 0 }
  val monthIndex = result.index.getOrElse(1) { 0 }
  val day = options.getOrNull(dayIndex) ?: return null
  val picked = day.children.getOrNull(monthIndex) ?: return null
  val fallbackYear = day.value.toIntOrNull()
  val fallbackMonth = picked.value.toIntOrNull()
  return if (fallbackYear != null && fallbackMonth != null && fallbackYear > 0 && fallbackMonth > 0) {
    fallbackYear to fallbackMonth
  } else {
    null
  }
}

private fun getAssistcheckCurrentYearMonth(): String {
  val cal = java.util.Calendar.getInstance()
  // Calendar.MONTH is zero-based, hence the +1, so March gives "2024-03".
  return "${cal.get(java.util.Calendar.YEAR)}-${padAssistcheckMonth(cal.get(java.util.Calendar.MONTH) + 1)}"
}

/**
 * Pads single-digit months, so 3 becomes "03" and 12 stays "12".
 */
private fun padAssistcheckMonth(month: Int): String { return if (month < 10) { "0$month" } else { month.toString() } }

/**
 * "2024-03" becomes "2024年第03期". A blank value shows the current month, and a value without a
 * month part shows nothing.
 */
private fun toAssistcheckPeriodText(value: String): String {
  val source = value.ifBlank { getAssistcheckCurrentYearMonth() }
  val parts = source.split("-")
  val year = parts.getOrElse(0) { "" }
  val month = parts.getOrElse(1) { "" }
  return if (year.isBlank() || month.isBlank()) { "" } else { "${year}年第${month}期" }
}

/**
 * Compares year first, then month. Missing or non-numeric parts count as 0, so "" sorts before any
 * real period.
 */
private fun compareAssistcheckYearMonth(left: String, right: String): Int {
  val l = left.split("-")
  val r = right.split("-")
  val leftYear = l.getOrElse(0) { "0" }.toIntOrNull() ?: 0
  val leftMonth = l.getOrElse(1) { "0" }.toIntOrNull() ?: 0
  val rightYear = r.getOrElse(0) { "0" }.toIntOrNull() ?: 0
  val rightMonth = r.getOrElse(1) { "0" }.toIntOrNull() ?: 0
  if (leftYear != rightYear) { return leftYear.compareTo(rightYear) }
  return leftMonth.compareTo(rightMonth)
}

// Prefers "code" and falls back to "status"
private fun assistcheckResponseCode(map: Map<String, Any?>): Int { return asAssistcheckInt(map["code"], asAssistcheckInt(map["status"])) }

/**
 * Converts recursively through toAssistcheckJsonValue and keeps the JSON key order.
 */
private fun toAssistcheckMap(json: JSONObject): Map<String, Any?> {
  val out = linkedMapOf<String, Any?>()
  val keys = json.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    out[key] = toAssistcheckJsonValue(json.opt(key))
  }
  return out
}

private fun toAssistcheckListValue(json: JSONArray): List<Any?> { return (0 until json.length()).map { toAssistcheckJsonValue(json.opt(it)) } }

private fun toAssistcheckJsonValue(value: Any?): Any? {
  // JSONObject.NULL is turned into Kotlin null so callers test a single null value.
  if (value == null || value == JSONObject.NULL) { return null }
  if (value is JSONObject) { return toAssistcheckMap(value) }
  if (value is JSONArray) { return toAssistcheckListValue(value) }
  return value
}

/**
 * Map keys are stringified and values normalised, JSON objects are converted, and strings are
 * parsed as JSON. A parse failure or any other type gives null.
 */
private fun asAssistcheckMap(value: Any?): Map<String, Any?>? { if (value is Map<*, *>) { return value.entries.associate { (k, v) -> k.toString() to toAssistcheckJsonValue(v) } }; if (value is JSONObject) { return toAssistcheckMap(value) }; if (value is String) { return runCatching { JSONObject(value).let { json -> toAssistcheckMap(json) } }.getOrNull() }; return null }

/**
 * Same as the map case for lists, except that failures and other types give an empty list.
 */
private fun asAssistcheckList(value: Any?): List<Any?> { if (value is Collection<*>) { return value.map { item -> toAssistcheckJsonValue(item) } }; if (value is JSONArray) { return toAssistcheckListValue(value) }; if (value is String) { return runCatching { JSONArray(value).let { json -> toAssistcheckListValue(json) } }.getOrElse { emptyList() } }; return emptyList() }

/**
 * Blank strings and nulls return default; numbers and booleans use toString.
 */
private fun asAssistcheckString(value: Any?, default: String = ""): String {
  if (value == null || value == JSONObject.NULL) { return default }
  return when (value) {
    is String -> { if (value.isNotBlank()) { value } else { default } }
    is Number -> { value.toString() }
    is Boolean -> { value.toString() }
    else -> default
  }
}

/**
 * Numeric strings with a fraction are truncated, so "12.7" becomes 12; true is 1.
 */
private fun asAssistcheckLong(value: Any?, default: Long = 0): Long {
  return when (value) {
    is Number -> { value.toLong() }
    is String -> { value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default }
    is Boolean -> { if (value) { 1 } else { 0 } }
    else -> default
  }
}

/**
 * Keeps numbers, strings and booleans unchanged and maps anything else to "".
 */
private fun asAssistcheckSubjectValue(value: Any?): Any {
  if (value == null || value == JSONObject.NULL) { return "" }
  return when (value) {
    is Number -> { value }
    is String -> { value }
    is Boolean -> { value }
    else -> ""
  }
}

private fun asAssistcheckDisplayText(value: Any?): String {
  if (value == null || value == JSONObject.NULL) { return "" }
  return when (value) {
    is String -> { value }
    is Float -> { numberDisplayText(value.toDouble()) }
    is Double -> { numberDisplayText(value) }
    is Number -> { value.toString() }
    is Boolean -> { value.toString() }
    else -> ""
  }
}

/**
 * Whole values drop the fraction, so 3.0 gives "3" and 3.5 gives "3.5"; NaN and infinities give
 * "".
 */
private fun numberDisplayText(value: Double): String {
  if (!value.isFinite()) { return "" }
  val long = value.toLong()
  return if (value == long.toDouble()) { long.toString() } else { value.toString() }
}

/**
 * Mirrors asAssistcheckLong for Int. "200" and "200.0" both give 200, and unparseable text gives
 * default.
 */
private fun asAssistcheckInt(value: Any?, default: Int = 0): Int {
  return when (value) {
    is Number -> { value.toInt() }
    is String -> { value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default }
    is Boolean -> { if (value) { 1 } else { 0 } }
    else -> default
  }
}
