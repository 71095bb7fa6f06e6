/*
 * Renders a screen that lists assist-check categories as horizontal tabs and, under the selected
 * tab, that category's entries with a keyword search and an add button. ComponentsList loads the
 * categories for the current user and book set over HTTP. It keeps the selected tab in saveable
 * state, mirrors it into AssistcheckListPageStateCache, and passes the current category plus a
 * refresh counter to AssistcheckProjectPanel, which loads the entries. Event subscriptions on
 * "assistcheck.type" and "assistcheck.modify" reload categories or re-resolve the tab, then bump
 * the counter so the panel refetches. The private converters at the end coerce loosely typed
 * response values, including JSONObject, JSONArray or JSON text, into maps, lists, strings and
 * numbers with defaults.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.assistcheck.components.AssistcheckRoutePayloadCache

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fallback route used by resolveCreateRoute for any category type outside its fixed list.
 */
private const val ROUTE_CREATE_CUSTOM = "pages/bookset/assistcheck/components/create-custom/create-custom"
/**
 * Opened by the nav bar button with event "assistcheck.type", the same event name this screen
 * subscribes to for reloading categories.
 */
private const val ROUTE_TYPE_MANAGE = "pages/bookset/assistcheck/components/types/types"

/**
 * Screen entry point; params is used only as the key that re-runs the initial load when it
 * changes, and its contents are never read; onNavigate receives a route string and a parameter
 * map.
 */
@Composable
internal fun ComponentsList(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AssistcheckList") }
    val scope = rememberCoroutineScope()
    // Read once per composition; loadTypes and loadList both return early when this id is not
    // positive.
    val userId = remember { userService.getRuntimeUserId() }
    // Kept as state so loadTypes can write back a resolved book set id, which the panel then
    // receives as a parameter.
    val bsId = remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }
    val types = remember { mutableStateOf<List<AssistcheckTypeItem>>(emptyList()) }
    // rememberSaveable keeps the selected tab across configuration changes, and the initial value
    // comes from the cache's last saved tab index.
    val activeIndex = rememberSaveable { mutableIntStateOf(AssistcheckListPageStateCache.activeTabIndex) }
    // Incremented after event-driven reloads; it is a key of the panel's LaunchedEffect, so each
    // increment forces the entry list to refetch even when the category and book set are
    // unchanged.
    val refreshToken = remember { mutableIntStateOf(0) }

    // Re-reads the book set id before loading, so a book set switch made elsewhere is picked up
    // whenever params change.
    LaunchedEffect(params) {
        bsId.value = booksetManagerService.getCurrentBsId()
        loadTypes(userId, logger, bsId, types, activeIndex)
    }
    // Persists the selection whenever the tab or the list changes; skipped while the list is empty
    // so a not-yet-loaded screen does not overwrite the cached state.
    LaunchedEffect(activeIndex.value, types.value) {
        if (types.value.isNotEmpty()) {
            AssistcheckListPageStateCache.save(activeIndex.value, types.value)
        }
    }
    // Both subscriptions are registered once for the composable's lifetime and removed in
    // onDispose; without the off calls the handlers would outlive the screen.
    DisposableEffect(Unit) {
        val subId = EventUtil.on("assistcheck.type") {
            // The handler launches a coroutine because loadTypes suspends; the token increment
            // runs only after the reload finishes, so the panel refetches against the new category
            // list.
            scope.launch {
                loadTypes(userId, logger, bsId, types, activeIndex)
                refreshToken.value += 1
            }
        }
        // After an entry is created or edited, categories are not reloaded; only the tab index is
        // re-resolved and the panel's entries refetched.
        val modifySubId = EventUtil.on("assistcheck.modify") {
            scope.launch {
                restoreActiveTabFromCache(types, activeIndex)
                refreshToken.value += 1
            }
        }
        onDispose {
            EventUtil.off(subId)
            EventUtil.off(modifySubId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "辅助核算项目",
            onBackClick = onBack,
            rightButton = {
                NavRightTextButton(
                    text = "自定义类别",
                    onClick = {
                        onNavigate(ROUTE_TYPE_MANAGE, mapOf("event" to "assistcheck.type"))
                    }
                )
            }
        )
        // Tab clicks go through selectTab, which ignores indexes outside the loaded list.
        AssistcheckTabBar(
            tabs = types.value,
            activeIndex = activeIndex.value,
            onTabClick = { selectTab(types, activeIndex, it) }
        )
        // 5dp strip separating the tab row from the panel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
        // When the index does not point at a loaded category, for example before the first load or
        // with an empty list, a filler Spacer takes the remaining height instead of the panel.
        types.value.getOrNull(activeIndex.value)?.let { currentType ->
            AssistcheckProjectPanel(
                item = currentType,
                uid = userId,
                bsId = bsId.value,
                refreshToken = refreshToken.value,
                onNavigate = onNavigate,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        } ?: Spacer(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

/**
 * Fetches the categories for the user and book set, publishes them to types, then re-resolves the
 * active index through the cache and saves both.
 */
private suspend fun loadTypes(
    uid: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    types: MutableState<List<AssistcheckTypeItem>>,
    activeIndex: MutableIntState
) {
    // A non-positive stored id falls back to the service's current id; the result is written back
    // before the guard so the panel receives the same value.
    val currentBsId = bsId.value.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    bsId.value = currentBsId
    // Without a positive user id and book set id no request is made, and the existing tabs stay as
    // they are.
    if (uid <= 0L || currentBsId <= 0L) return
    try {
        // The request runs on the IO dispatcher; the state writes below run back in the calling
        // coroutine's context.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/assistcheck/types/get",
                data = mapOf(
                    "uid" to uid,
                    "bsId" to currentBsId
                )
            )
        }
        // responseCode reads "code", then "status", then 0, so a response with neither field
        // counts as a failure; the server's msg or a default text is shown as a toast.
        if (res.responseCode() != 200) {
            Uni.showToast(res["msg"].asString("加载失败"))
            return
        }

        val data = res["data"].asMap()
        // Entries that are not maps are dropped by mapNotNull, so one malformed entry does not
        // fail the whole list.
        val typesList = ((data?.get("types")).asList()).mapNotNull { raw ->
            raw.asMap()?.toAssistcheckTypeItem()
        }

        types.value = typesList
        // The previous index is re-resolved against the new list through the cache and then saved
        // together with that list.
        activeIndex.value = AssistcheckListPageStateCache.resolveIndex(typesList, activeIndex.value)
        AssistcheckListPageStateCache.save(activeIndex.value, typesList)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AssistcheckList] load tabs failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Changes the selection and records it in the cache; an index outside the list, such as 3 with two
 * tabs, leaves everything unchanged.
 */
private fun selectTab(
    types: MutableState<List<AssistcheckTypeItem>>,
    activeIndex: MutableIntState,
    index: Int
) {
    if (index !in types.value.indices) return
    activeIndex.value = index
    AssistcheckListPageStateCache.save(index, types.value)
}

/**
 * Re-resolves the current index through the cache and saves it; does nothing while no categories
 * are loaded.
 */
internal fun restoreActiveTabFromCache(
    types: MutableState<List<AssistcheckTypeItem>>,
    activeIndex: MutableIntState
) {
    if (types.value.isEmpty()) return
    activeIndex.value = AssistcheckListPageStateCache.resolveIndex(types.value, activeIndex.value)
    AssistcheckListPageStateCache.save(activeIndex.value, types.value)
}

/**
 * Nav bar text button with press feedback from pressEffectClickable; the label is single-line and
 * ellipsized.
 */
@Composable
private fun NavRightTextButton(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                edgeContentInset = 15.dp,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Horizontal tab strip of fixed 88dp tabs; the selected tab gets the darker background and a red
 * dot.
 */
@Composable
private fun AssistcheckTabBar(
    tabs: List<AssistcheckTypeItem>,
    activeIndex: Int,
    onTabClick: (Int) -> Unit
) {
    val listState = rememberLazyListState()
    // Runs again when the selection or the tab count changes and scrolls so one tab before the
    // selected one stays visible: index 4 scrolls to item 3, and index 0 stays at 0.
    LaunchedEffect(activeIndex, tabs.size) {
        if (tabs.isEmpty()) return@LaunchedEffect
        val target = (activeIndex - 1).coerceAtLeast(0)
        // runCatching keeps an exception thrown by the animated scroll from escaping the effect.
        runCatching { listState.animateScrollToItem(target) }
    }
    // The 90dp end padding lets the last tabs scroll clear of the right edge.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        state = listState,
        contentPadding = PaddingValues(end = 90.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        itemsIndexed(tabs) { index, item ->
            val indexed = index == activeIndex
            // The click has no indication, so the only visible feedback is the background change
            // on selection.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .width(88.dp)
                    .height(35.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Reports the tab's position rather than its id, so the index matches
                        // types.value only while the list keeps the same order.
                        onTabClick(index)
                    }
                    .background(
                        if (indexed) colorResource(R.color.color_F0F0F0) else colorResource(R.color.color_FFFFFF)
                    ),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(
                        modifier = Modifier
                            .size(5.dp)
                            .background(
                                if (indexed) colorResource(R.color.color_C40000) else colorResource(R.color.color_transparent),
                                shape = CircleShape
                            )
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = item.type,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 10.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Entry list for one category; keyword and rows are remembered per category id, so switching tabs
 * starts with an empty search and an empty list until loadList returns.
 */
@Composable
private fun AssistcheckProjectPanel(
    item: AssistcheckTypeItem,
    uid: Long,
    bsId: Long,
    refreshToken: Int,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    modifier: Modifier = Modifier
) {
    val logger = remember { Logger("AssistcheckList") }
    val keyword = remember(item.id) { mutableStateOf("") }
    val rows = remember(item.id) { mutableStateOf<List<AssistcheckListItem>>(emptyList()) }

    // Filtering is recomputed only when the keyword or the rows change.
    val filteredRows = remember(keyword.value, rows.value) {
        rows.value.filterByKeyword(keyword.value)
    }

    // Takes the last row's num plus one: "1005" gives "1006", "12.7" gives "13", and a missing or
    // non-numeric num gives an empty string.
    val nextNum = remember(rows.value) {
        rows.value.lastOrNull()?.num.asNextNum()
    }
    // The add button is hidden for the two type names listed here; every other type shows it.
    val showAddButton = item.type != "现金流" && item.type != "车型"

    // Refetches on a category change, a book set change, or a refresh token bump from the parent's
    // event handlers.
    LaunchedEffect(item.id, bsId, refreshToken) {
        loadList(uid, bsId, logger, item, rows)
    }

    Column(
        modifier = modifier.background(colorResource(R.color.color_F0F0F0))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 15.dp,
                        end = 15.dp
                    ),
                placeholder = "搜索",
                text = keyword.value,
                inputFontSize = 12f,
                placeholderFontSize = 12f,
                onTextChange = { keyword.value = it }
            )
            if (showAddButton) {
                AddButton(
                    text = "新增${item.type}",
                    modifier = Modifier.padding(
                        start = 5.dp,
                        end = 15.dp
                    ),
                    onClick = {
                        openModify(
                            itemObj = item,
                            lastNum = nextNum,
                            onNavigate = onNavigate
                        )
                    }
                )
            }
        }

        // Empty also covers a keyword that matches no row, not only a category without entries.
        if (filteredRows.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                Text(
                    text = "暂无数据",
                    modifier = Modifier.padding(top = 150.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // The key combines category id, row id and number so rows are told apart even when
                // one of those parts repeats.
                items(filteredRows, key = { row -> "${item.id}_${row.id}_${row.num}" }) { row ->
                    AssistcheckProjectRow(
                        item = row,
                        onClick = {
                            openModify(
                                itemObj = item,
                                lastNum = nextNum,
                                onNavigate = onNavigate,
                                item = row
                            )
                        }
                    )
                }
                // Trailing 62dp spacer so the last row does not end flush with the bottom of the
                // list.
                item {
                    Spacer(modifier = Modifier.height(62.dp))
                }
            }
        }
    }
}

/**
 * Loads all entries of one category and replaces rows; any failure leaves rows unchanged.
 */
private suspend fun loadList(
    uid: Long,
    bsId: Long,
    logger: Logger,
    item: AssistcheckTypeItem,
    rows: MutableState<List<AssistcheckListItem>>
) {
    if (uid <= 0L || bsId <= 0L) return
    try {
        val res = withContext(Dispatchers.IO) {
            // A non-positive category id is sent as an empty string rather than as a number.
            httpManager.post<Map<String, Any?>>(
                url = "finance/assistcheck/get",
                data = mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "id" to if (item.id > 0L) item.id else ""
                )
            )
        }
        if (res.responseCode() != 200) {
            Uni.showToast(res["msg"].asString("加载失败"))
            return
        }

        val data = res["data"].asMap()
        // Non-map entries are dropped, the same way loadTypes drops them.
        rows.value = ((data?.get("list")).asList()).mapNotNull { it.asMap()?.toAssistcheckListItem() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AssistcheckList] load list failed", error.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Builds navigation params for creating an entry when item is null or editing one when it is
 * given; create passes lastNum and edit passes the entry's route map, and both carry
 * "assistcheck.modify", the event this list listens to for refreshing.
 */
internal fun openModify(
    itemObj: AssistcheckTypeItem,
    lastNum: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: AssistcheckListItem? = null
) {
    // The category is saved to the list state cache before navigating away.
    AssistcheckListPageStateCache.save(itemObj)
    val route = resolveCreateRoute(itemObj.type)
    val params = mutableMapOf<String, Any?>(
        "itemObj" to itemObj.toRouteMap(),
        "event" to "assistcheck.modify"
    )
    if (item == null) {
        params["lastNum"] = lastNum
    } else {
        params["item"] = item.toRouteMap()
    }
    // The params are stored in AssistcheckRoutePayloadCache under the resolved route, and the
    // returned key is added to the map that is then passed to onNavigate.
    params["_assistcheckPayloadKey"] = AssistcheckRoutePayloadCache.save(route, params)
    onNavigate(route, params)
}

/**
 * Pill-shaped red button whose background switches to the pressed colour while held, driven by its
 * own interaction source instead of a ripple.
 */
@Composable
private fun AddButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(27.5.dp))
            .background(
                if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_C40000),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * One entry row with a top hairline divider, a press-highlighted background and a trailing icon.
 */
@Composable
internal fun AssistcheckProjectRow(
    item: AssistcheckListItem,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Joins the non-blank parts among num, name and pinpai with spaces: num "01", a blank
            // name and pinpai "X" give "01 X".
            val title = buildList {
                if (item.num.isNotBlank()) add(item.num)
                if (item.name.isNotBlank()) add(item.name)
                if (item.pinpai.isNotBlank()) add(item.pinpai)
            }.joinToString(" ")
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                "\ueac3",
                14f,
                colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }
}

/**
 * Maps a category type name to its create page; any name not listed here goes to
 * ROUTE_CREATE_CUSTOM.
 */
private fun resolveCreateRoute(type: String): String {
    return when (type) {
        "客户" -> "pages/bookset/assistcheck/components/create-customer/create-customer"
        "存货" -> "pages/bookset/assistcheck/components/create-stock/create-stock"
        "职员" -> "pages/bookset/assistcheck/components/create-staff/create-staff"
        "车型" -> "pages/bookset/assistcheck/components/create-car/create-car"
        "部门" -> "pages/bookset/assistcheck/components/create-department/create-department"
        "项目" -> "pages/bookset/assistcheck/components/create-project/create-project"
        "供应商" -> "pages/bookset/assistcheck/components/create-provider/create-provider"
        "现金流" -> "pages/bookset/assistcheck/components/create-cash/create-cash"
        else -> ROUTE_CREATE_CUSTOM
    }
}

/**
 * Missing or non-numeric ids become 0, and props holds the list produced by asList with nested
 * JSON converted.
 */
private fun Map<String, Any?>.toAssistcheckTypeItem(): AssistcheckTypeItem {
    return AssistcheckTypeItem(
        id = this["id"].asLong(0L),
        type = this["type"].asString(),
        props = this["props"].asList(),
        raw = this
    )
}

/**
 * raw keeps the full source map alongside the extracted fields.
 */
private fun Map<String, Any?>.toAssistcheckListItem(): AssistcheckListItem {
    return AssistcheckListItem(
        id = this["id"].asLong(0L),
        num = this["num"].asString(),
        name = this["name"].asString(),
        pinpai = this["pinpai"].asString(),
        raw = this
    )
}

/**
 * Matching is case-sensitive substring matching; an empty keyword returns the same list unchanged.
 */
private fun List<AssistcheckListItem>.filterByKeyword(keyword: String): List<AssistcheckListItem> {
    if (keyword.isEmpty()) return this
    // A row matches when its name contains the keyword or the keyword contains its non-blank name.
    return filter { item ->
        item.name.contains(keyword) || (item.name.isNotBlank() && keyword.contains(item.name))
    }
}

/**
 * Non-negative values give the value plus one as text; null, negative or unparsable input returns
 * an empty string, because the default passed to asLong is -1.
 */
private fun String?.asNextNum(): String {
    val value = this.asLong(-1L)
    return if (value >= 0L) (value + 1L).toString() else ""
}

/**
 * Falls back from "code" to "status": {"status": "200"} yields 200, because asInt also parses
 * numeric strings.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt(0))
}

/**
 * Recursively converts a JSONObject into a map, keeping the order in which its keys iterate.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keysIterator = keys()
    while (keysIterator.hasNext()) {
        val key = keysIterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

/**
 * Recursively converts a JSONArray into a list, index by index.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
        list.add(opt(index).toJsonValue())
    }
    return list
}

/**
 * JSONObject.NULL becomes null, nested objects and arrays become maps and lists, and other values
 * pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are turned into strings and values normalised; a string is parsed as a JSON object,
 * with a parse failure returning null; other types give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) ->
            key.toString() to value.toJsonValue()
        }
        is JSONObject -> toMap()
        is String -> {
            try {
                JSONObject(this).toMap()
            } catch (_: Throwable) {
                null
            }
        }
        else -> null
    }
}

/**
 * Collections are normalised element by element; a string is parsed as a JSON array, and a parse
 * failure or any other type gives an empty list.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> {
            try {
                JSONArray(this).toListValue()
            } catch (_: Throwable) {
                emptyList()
            }
        }
        else -> emptyList()
    }
}

/**
 * Blank strings count as missing, so "  " returns defaultValue; numbers and booleans are turned
 * into their text.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Strings try integer parsing, then decimal, so "12.9" becomes 12; booleans become 1 or 0;
 * anything else gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but for Int; Number.toInt narrows values beyond the Int range.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}
