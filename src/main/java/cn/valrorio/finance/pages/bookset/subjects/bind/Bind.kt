/*
 * Builds a Compose screen with four pager tabs of car and daily income and expense items, showing
 * next to each item the debit and credit subjects it is bound to in the book's account set. On
 * first composition it reads book and account set data from the route. If the route gave no
 * account set, it asks the server for one, then loads the bind records and the four item lists
 * into remembered states. Each row finds its binding by item name and tab type, and tapping a row
 * opens the subject setting page prefilled with that binding. Server replies pass through lenient
 * helpers that accept maps, JSON objects or JSON text and fall back to defaults.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

private const val ROUTE_LINK_BOOKSET = "pages/book/manage/linkbookset/linkbookset"

private const val ROUTE_SUBJECT_SETTING = "pages/bookset/subjects/setting/setting"

/**
 * Owns all page state as remembered MutableState holders; the suspend loaders get the holders
 * themselves and write into them, so each write recomposes the pager and its rows.
 */
@Composable
fun SubjectsBindPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("SubjectsBind") }
    // Read once for the page's lifetime; a non-positive id makes the loaders skip their requests
    // and leave the lists empty.
    val userId = remember { userService.getRuntimeUserId() }
    // Types 1 and 3 are filled with expense items and 2 and 4 with income items by
    // subjectsBindPageGetCustomItems. The type also picks the list in getSubsByType and the row
    // title colour in BindSubRow.
    val tabs = remember {
        listOf(
            BindTabItem(1, "车辆成本"),
            BindTabItem(2, "车辆收入"),
            BindTabItem(3, "日常支出"),
            BindTabItem(4, "日常收入")
        )
    }
    val pagerState = rememberPagerState(initialPage = 0) { tabs.size }
    // Set at once on a tab click while the pager is still animating; the effect below pulls it
    // back in line with the pager's page.
    var activeTabIndex by remember { mutableIntStateOf(0) }

    val book = remember { mutableStateOf(BindBookInfo()) }
    val bookset = remember { mutableStateOf(BindBooksetInfo()) }
    val bindItems = remember { mutableStateOf(emptyList<SubjectBindItem>()) }
    val subsType1 = remember { mutableStateOf(emptyList<BindSubItem>()) }
    val subsType2 = remember { mutableStateOf(emptyList<BindSubItem>()) }
    val subsType3 = remember { mutableStateOf(emptyList<BindSubItem>()) }
    val subsType4 = remember { mutableStateOf(emptyList<BindSubItem>()) }

    // Runs once; the order matters. Route data must be read before getBookset, which needs the
    // book id. The account set must be settled before the bind records are requested, since
    // getBindItems clears the list without a bsId. The finally block hides the loading indicator
    // even on failure or cancellation.
    LaunchedEffect(Unit) {
        try {
            loadRouteData(params, book, bookset)
            // Without a bookset id from the route, look up the bookset first
            if (bookset.value.bsId <= 0L) getBookset(userId, logger, book, bookset, onNavigate)
            // The user id goes into the parameter named bsId; subjectsBindPageGet checks it and
            // forwards it as the uid to both loaders.
            subjectsBindPageGet(userId, book, bindItems, subsType1, subsType2, subsType3, subsType4, logger, bookset)
        } finally {
            Uni.hideLoading()
        }
    }

    // Restarts whenever the pager's current page changes, so a swipe moves the highlighted tab and
    // a click-driven animation resets the index page by page.
    LaunchedEffect(pagerState.currentPage) {
        if (activeTabIndex != pagerState.currentPage) activeTabIndex = pagerState.currentPage
    }

    DisposableEffect(Unit) { onDispose { } }

    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "收支项目绑定会计科目", onBackClick = { onBack() })
        val currentPage = pagerState.currentPage
        // The clamp keeps the index within the tabs; lastIndex.coerceAtLeast(0) keeps the range
        // valid (0..0) even with no tabs, and with four tabs the range is 0..3.
        BindTabs(tabs, activeTabIndex.coerceIn(0, tabs.lastIndex.coerceAtLeast(0)), currentPage) {
            activeTabIndex = it
            scope.launch { pagerState.animateScrollToPage(it) }
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))
        ) { page ->
            val type = tabs[page].type
            // The linkSub lambda reads bindItems during composition, so rows recompose when the
            // bind records arrive after the item lists or the other way round.
            BindSubList(getSubsByType(subsType1, subsType2, subsType3, subsType4, type), type, { linkSub(bindItems, it, type) }) {
                subjectsBindPageOpenSetting(onNavigate, bookset, bindItems, book, it, type)
            }
        }
    }
}

private fun subjectsBindEmptyAction() {
    // 空操作
}

private fun subjectsBindIgnore(unused: String, params: Map<String, Any?>) {
    // 忽略参数，空操作
}

private fun subjectsBindListSize(list: List<Any?>): Int = list.size

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readBookInfo(state: MutableState<BindBookInfo>): BindBookInfo = state.value

private fun readBooksetInfo(state: MutableState<BindBooksetInfo>): BindBooksetInfo = state.value

private fun readBindItems(state: MutableState<List<SubjectBindItem>>): List<SubjectBindItem> = state.value

private fun readSubsType1(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType2(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType3(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

private fun readSubsType4(state: MutableState<List<BindSubItem>>): List<BindSubItem> = state.value

// 类型 1、2、3 各对应一个列表，其余类型都取第四个列表
private fun getSubsByType(
    subs1: MutableState<List<BindSubItem>>,
    subs2: MutableState<List<BindSubItem>>,
    subs3: MutableState<List<BindSubItem>>,
    subs4: MutableState<List<BindSubItem>>,
    type: Int
): List<BindSubItem> = when (type) {
    // Type 4 and any other value fall through to the fourth list.
    1 -> readSubsType1(subs1)
    2 -> readSubsType2(subs2)
    3 -> readSubsType3(subs3)
    else -> readSubsType4(subs4)
}

// 路由参数可直接带 book/bookset 对象，否则从顶层字段读取
private fun loadRouteData(
    query: Map<String, Any?>,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>
) {
    // A nested "book" entry wins whenever it converts to a map (a Map, JSONObject or JSON text),
    // even if its bookId is 0. Top-level fields are used only when they carry a positive bookId,
    // e.g. {"bookId": "15"} gives bookId 15.
    val routeBook = asMap(query["book"])?.let { toBindBookInfo(it) }
        ?: toBindBookInfo(query).takeIf { it.bookId > 0L }
        ?: BindBookInfo()
    setBookInfo(book, routeBook)

    // Same precedence for the account set; toBindBooksetInfo also accepts "rule" and "name" in
    // place of "booksetRule" and "booksetName".
    val routeBookset = asMap(query["bookset"])?.let { toBindBooksetInfo(it) }
        ?: toBindBooksetInfo(query).takeIf { it.bsId > 0L }
        ?: BindBooksetInfo()
    setBooksetInfo(bookset, routeBookset)
}

private fun showBindBooksetDialog(onNeedBind: (String, Map<String, Any?>) -> Unit) {
    // Only the confirm button navigates, with an empty parameter map; cancelling just closes the
    // modal.
    Uni.showModal(
        title = "提示",
        content = "当前账本暂未绑定账套",
        showCancel = true,
        cancelText = "取消",
        confirmText = "去绑定",
        success = { result ->
            if (result.confirm) {
                onNeedBind("pages/book/manage/linkbookset/linkbookset", emptyMap())
            }
        }
    )
}

/**
 * Matches on the full item name, including the "__" prefix of the deposit row, plus the tab type.
 * The first match wins if records repeat, and no match yields a default SubjectBindItem().
 */
private fun linkSub(
    bindItems: MutableState<List<SubjectBindItem>>,
    sub: BindSubItem,
    type: Int
): SubjectBindItem = readBindItems(bindItems).firstOrNull {
    it.item == sub.name && it.type == type
} ?: SubjectBindItem()

private suspend fun getBookset(
    uid: Long,
    logger: Logger,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>,
    onNeedBind: (String, Map<String, Any?>) -> Unit
) {
    // Without both a user and a book the account set stays as loaded from the route, and no dialog
    // is shown.
    if (uid <= 0L || readBookInfo(book).bookId <= 0L) return

    try {
        // Only the request runs on the IO dispatcher; the state writes below happen back on the
        // caller's context.
        val rep = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/bookset/linkbookset/get",
                data = mapOf(
                    "uid" to uid,
                    "bookId" to readBookInfo(book).bookId
                )
            )
        }
        if (responseCode(rep) == 200) {
            val data = mapValue(rep, "data")
            // A missing "data" or "bookset" object becomes a default BindBooksetInfo. Its bsId
            // then decides whether the bind dialog opens.
            setBooksetInfo(bookset, data?.let { mapValue(it, "bookset") }?.let { toBindBooksetInfo(it) } ?: BindBooksetInfo())
            if (readBooksetInfo(bookset).bsId <= 0L) {
                showBindBooksetDialog(onNeedBind)
            }
        } else {
            Uni.showToast(asString(rep["msg"], "获取账套失败"))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the page ends the coroutine instead of showing
        // the network toast.
        throw e
    } catch (e: Exception) {
        logger.error("[SubjectsBind] 获取账套失败", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Every path without valid records (missing id, non-200 reply, exception) empties the list, so
 * rows show as unbound rather than keeping earlier bindings.
 */
private suspend fun getBindItems(
    uid: Long,
    logger: Logger,
    book: MutableState<BindBookInfo>,
    bookset: MutableState<BindBooksetInfo>,
    bindItems: MutableState<List<SubjectBindItem>>
) {
    if (readBookInfo(book).bookId <= 0L || uid <= 0L || readBooksetInfo(bookset).bsId <= 0L) {
        setBindItems(bindItems, emptyList())
        return
    }

    try {
        val rep = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/subject/bind/get",
                data = mapOf(
                    "uid" to uid,
                    "type" to 0L,
                    "bookId" to readBookInfo(book).bookId,
                    "bsId" to readBooksetInfo(bookset).bsId
                )
            )
        }
        if (responseCode(rep) == 200) {
            val data = mapValue(rep, "data")
            // Entries of "items" that do not convert to a map are dropped, and a missing "data"
            // gives an empty list.
            val items = asMapList(data?.get("items")).map { toSubjectBindItem(it) }
            setBindItems(bindItems, items)
        } else {
            setBindItems(bindItems, emptyList())
            Uni.showToast(asString(rep["msg"], "获取绑定关系失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setBindItems(bindItems, emptyList())
        logger.error("[SubjectsBind] 获取绑定关系失败", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 加载当前账本的车车记、日常记支出与收入项目，写入各列表状态 */
private suspend fun subjectsBindPageGetCustomItems(
    userId: Long,
    logger: Logger,
    bookInfoState: MutableState<BindBookInfo>,
    carExpenseState: MutableState<List<BindSubItem>>,
    carIncomeState: MutableState<List<BindSubItem>>,
    dailyExpenseState: MutableState<List<BindSubItem>>,
    dailyIncomeState: MutableState<List<BindSubItem>>
) {
    // 账本或用户无效时清空全部列表
    if (bookInfoState.value.bookId <= 0L || userId <= 0L) {
        carExpenseState.value = emptyList()
        carIncomeState.value = emptyList()
        dailyExpenseState.value = emptyList()
        dailyIncomeState.value = emptyList()
        return
    }
    try {
        // The four requests run one after another; the first failure skips the rest. No list is
        // written until all four have returned.
        val carCost = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "car", "支出")
        }
        val carIncome = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "car", "收入")
        }
        val dailyCost = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "daily", "支出")
        }
        val dailyIncome = withContext(Dispatchers.IO) {
            fetchCustomItems(userId, bookInfoState.value.bookId, "daily", "收入")
        }
        // buildSubs puts the deposit row first in every list; the flag picks the income or expense
        // wording for it.
        carExpenseState.value = buildSubs(carCost, false)
        carIncomeState.value = buildSubs(carIncome, true)
        dailyExpenseState.value = buildSubs(dailyCost, false)
        dailyIncomeState.value = buildSubs(dailyIncome, true)
    } catch (e: CancellationException) {
        // Leaving the page is no failure: nothing is shown for it.
        throw e
    } catch (e: Exception) {
        // Failures are logged and shown to the user; the lists keep their earlier contents.
        logger.error("[SubjectsBind] 获取项目失败", e.message ?: "")
        // SubjectsBindException carries the server's msg from fetchCustomItems; any other
        // exception gets the generic network message.
        Uni.showToast(if (e is SubjectsBindException) e.message ?: "获取项目失败" else "网络异常，请稍后再试")
    }
}

// Loads the bound items and then the custom subjects; without a book or account set all lists are emptied.
private suspend fun subjectsBindPageGet(
    bsId: Long,
    bookInfo: MutableState<BindBookInfo>,
    bindItems: MutableState<List<SubjectBindItem>>,
    statementItems: MutableState<List<BindSubItem>>,
    creditItems: MutableState<List<BindSubItem>>,
    projectItems: MutableState<List<BindSubItem>>,
    customItems: MutableState<List<BindSubItem>>,
    logger: Logger,
    bindBooksetInfo: MutableState<BindBooksetInfo>
) {
    // The guard checks the book id and the first parameter, which holds the user id at the call
    // site. On failure all five lists are cleared; the account set id is checked later inside
    // getBindItems.
    val bookId = bookInfo.value.bookId
    if (bookId <= 0 || bsId <= 0) {
        bindItems.value = emptyList()
        statementItems.value = emptyList()
        creditItems.value = emptyList()
        projectItems.value = emptyList()
        customItems.value = emptyList()
        return
    }

    // Runs in sequence: bind records first, then the item lists, each with its own error handling.
    getBindItems(bsId, logger, bookInfo, bindBooksetInfo, bindItems)
    subjectsBindPageGetCustomItems(bsId, logger, bookInfo, statementItems, creditItems, projectItems, customItems)
}

private fun subjectsBindPageOpenSetting(
    navTo: (String, Map<String, Any?>) -> Unit,
    bindBooksetInfo: MutableState<BindBooksetInfo>,
    bindItems: MutableState<List<SubjectBindItem>>,
    bookInfo: MutableState<BindBookInfo>,
    item: BindSubItem,
    type: Int
) {
    // Without an account set the setting page is not opened.
    if (bindBooksetInfo.value.bsId <= 0) {
        Uni.showToast("暂无绑定账套")
        return
    }
    // An unbound item passes the fields of a default SubjectBindItem(). The account set is sent as
    // a map with the same keys toBindBooksetInfo reads.
    val bindItem = linkSub(bindItems, item, type)
    navTo(
        "pages/bookset/subjects/setting/setting", mapOf(
            "type" to type,
            "bookset" to toRouteMap(bindBooksetInfo.value),
            "bookId" to bookInfo.value.bookId,
            "name" to item.name,
            "jie" to bindItem.jie,
            "jieName" to bindItem.jieName,
            "dai" to bindItem.dai,
            "daiName" to bindItem.daiName
        )
    )
}

private fun subjectsBindPageHandleBack(
    onBack: () -> Unit
) {
    // Hides any loading indicator before leaving so it does not outlive the page.
    Uni.hideLoading()
    onBack()
}

@Composable
private fun BindTabs(
    tabs: List<BindTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The key joins index and type, so keys stay distinct even if two tabs share a type.
        // Clicking tab 3 from page 0 first marks tabs 0 and 3. As the pager passes pages 1 and 2,
        // the effect resets the active index to each page, so only one tab stays marked.
        itemsIndexed(
            tabs,
            key = { idx, item -> "tab_${idx}_${item.type}" }
        ) { idx, item ->
            // A tab shows as selected if it matches either the active index or the current pager page.
            BindTab(item, activeTabIndex == idx || pagerStatePage == idx) { onTabClick(idx) }
        }
    }
}

/**
 * The click ripple is turned off; the pressed background is drawn from the interaction source
 * instead. The underline box is always laid out, transparent when not selected, so tab height does
 * not change with selection.
 */
@Composable
fun BindTab(item: BindTabItem, selected: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .height(43.dp)
            .background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = item.name,
            color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
            fontSize = getDisplayService().getFontSize(15.0f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(32.5.dp)
                .height(4.dp)
                .background(
                    if (selected) colorResource(R.color.color_C40000) else Color.Transparent,
                    RoundedCornerShape(999.dp)
                )
        )
    }
}

@Composable
private fun BindSubList(
    list: List<BindSubItem>,
    tabType: Int,
    linkSub: (BindSubItem) -> SubjectBindItem,
    onItemClick: (BindSubItem) -> Unit
) {
    // Lists from buildSubs always hold the deposit row, so this empty text shows only while a list
    // is still empty or after it was cleared.
    if (list.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)).padding(top = 125.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = "暂无项目",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
        ) {
            // The key includes the index, so two items with the same name in one tab do not clash.
            itemsIndexed(
                items = list,
                key = { index, sub -> "${tabType}_${index}_${sub.name}" }
            ) { index, sub ->
                BindSubRow(sub, tabType, index, linkSub(sub)) { onItemClick(sub) }
            }
            // Adds one trailing item after the last row.
            item(content = ComposableSingletonsBindKt.bottomSpacer)
        }
    }
}


@Composable
fun BindSubRow(
    sub: BindSubItem,
    tabType: Int,
    subIndex: Int,
    linked: SubjectBindItem,
    onClick: () -> Unit
) {
    // The pressed state drives the row background by hand because the clickable below passes no
    // indication.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The first row shows its name without the "__" prefix, in black, with a tip below it
    val isFirst = subIndex == 0
    // The first row is the deposit row from buildSubs and is always black. Other rows are
    // color_279F45 on expense tabs (1 and 3) and color_C40000 on income tabs.
    val titleColor = if (isFirst) R.color.color_000000 else if (tabType == 1 || tabType == 3) R.color.color_279F45 else R.color.color_C40000

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 55.dp)
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource, null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .padding(
                    top = 5.dp,
                    end = 15.dp,
                    bottom = 5.dp
                ),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.padding(start = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(if (isFirst) sub.name.removePrefix("__") else sub.name, color = colorResource(titleColor), fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (isFirst) {
                    Text(sub.tip, modifier = Modifier.padding(top = 1.dp), color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(10f).sp, lineHeight = displayService.getFontSize(12f).sp)
                }
            }
            // The weight lets the binding column take the width left over after the title.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    // Whether a side counts as linked depends on the code, not the name. A code
                    // with a blank name still shows the icon and black text, but with the "暂未绑定"
                    // label.
                    BoundSubjectLine(text = linked.jieName.ifBlank { "暂未绑定" }, linked = linked.jie.isNotBlank(), iconRes = R.drawable.link2)
                    BoundSubjectLine(text = linked.daiName.ifBlank { "暂未绑定" }, linked = linked.dai.isNotBlank(), iconRes = R.drawable.link)
                }
                Icon("\ueac3", 14f, colorResource(R.color.color_000000))
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun BoundSubjectLine(
    text: String,
    linked: Boolean,
    iconRes: Int
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // The weighted spacer pushes the icon and text to the end edge.
        Spacer(modifier = Modifier.weight(1f))

        // The icon is left out entirely when unbound, so unbound text sits flush with the end
        // padding.
        if (linked) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 7.5.dp)
                    .size(16.dp)
            )
        }

        Text(
            text = text,
            fontSize = displayService.getFontSize(14f).sp,
            color = colorResource(
                if (linked) R.color.color_000000 else R.color.color_8B8B8B
            ),
            textAlign = TextAlign.End,
            lineHeight = displayService.getFontSize(16f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.width(5.dp))
    }
}

/**
 * Called once per item type and direction. The status is not sent to the server; it is used only
 * to pick "costItems" or "saleItems" when the reply is a map.
 */
private suspend fun fetchCustomItems(
    userId: Long,
    bookId: Long,
    type: String,
    status: String
): List<BindCustomItem> {
    val result = httpManager.post<Map<String, Any?>>(
        "customItem/get/items",
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "itemType" to type,
            "parent" to ""
        )
    )

    // A non-200 reply throws SubjectsBindException, which subjectsBindPageGetCustomItems shows
    // with the server's msg.
    val code = responseCode(result)
    if (code != 200) {
        throw SubjectsBindException(asString(result["msg"], "获取项目失败"))
    }

    val payload = resolveCustomItemsPayload(result["data"])
    return extractCustomItems(payload, status)
}

private fun buildSubs(
    rawList: List<BindCustomItem>,
    isIncome: Boolean
): List<BindSubItem> {
    // The deposit row's name starts with "__", which BindSubRow strips for display while linkSub
    // matches on the full name.
    val special = BindSubItem(
        name = if (isIncome) "__所有收入项目的定金" else "__所有支出项目的定金",
        tip = if (isIncome) "即：第1笔收款金额小于收入项目总金额的账单" else "即：第1笔付款金额小于支出项目总金额的账单"
    )

    // Blank names are dropped, e.g. "油费", " ", "过路费" give the deposit row plus 油费 and 过路费.
    val others = rawList
        .mapNotNull { item ->
            item.itemName.takeIf { it.isNotBlank() }?.let {
                BindSubItem(name = it)
            }
        }

    return listOf(special) + others
}

/**
 * Missing or unparsable fields fall back to 0 and "", as defined by asLong and asString.
 */
private fun toBindBookInfo(value: Map<String, Any?>): BindBookInfo {
    return BindBookInfo(
        bookId = asLong(value["bookId"]),
        bookRole = asString(value["bookRole"])
    )
}

/**
 * Each field tries its primary key first, then an alternative key, then 0 or "".
 */
private fun toBindBooksetInfo(value: Map<String, Any?>): BindBooksetInfo {
    return BindBooksetInfo(
        bsId = asLong(value["bsId"]),
        booksetRule = asInt(value["booksetRule"], asInt(value["rule"])),
        booksetName = asString(value["booksetName"], asString(value["name"]))
    )
}

/**
 * The type goes through asInt, so both 2 and "2" match tab type 2 in linkSub.
 */
private fun toSubjectBindItem(value: Map<String, Any?>): SubjectBindItem {
    return SubjectBindItem(
        item = asString(value["item"]),
        type = asInt(value["type"]),
        jie = asString(value["jie"]),
        jieName = asString(value["jieName"]),
        dai = asString(value["dai"]),
        daiName = asString(value["daiName"])
    )
}

private fun toBindCustomItem(value: Map<String, Any?>): BindCustomItem {
    return BindCustomItem(
        itemName = asString(value["itemName"], asString(value["name"]))
    )
}

/**
 * Uses the same keys toBindBooksetInfo reads first, so the account set can be rebuilt from this
 * map.
 */
private fun toRouteMap(value: BindBooksetInfo): Map<String, Any?> {
    return mapOf(
        "bsId" to value.bsId,
        "booksetRule" to value.booksetRule,
        "booksetName" to value.booksetName
    )
}

// Unwraps a nested "data" object when the payload carries one.
private fun resolveCustomItemsPayload(data: Any?): Any? {
    // Only a map with a non-null "data" entry is unwrapped; lists, strings and maps without it
    // pass through unchanged.
    val map = asMap(data) ?: return data
    return map["data"] ?: data
}

/**
 * A non-empty list is taken whole, whatever the status. Only when the payload is a map are its
 * cost or sale items chosen by status. An empty list and anything else give an empty result.
 */
private fun extractCustomItems(payload: Any?, status: String): List<BindCustomItem> {
    val list = asMapList(payload)
    if (list.isNotEmpty()) {
        return list.map { toBindCustomItem(it) }
    }

    val map = asMap(payload) ?: return emptyList()
    val source = when (status) {
        "支出" -> map["costItems"]
        "收入" -> map["saleItems"]
        else -> map["items"]
    }

    return asMapList(source).map { toBindCustomItem(it) }
}

/**
 * Reads "code", falling back to "status", then 0. For example "200", 200 and 200.0 all give 200,
 * and a null reply gives 0.
 */
private fun responseCode(response: Map<String, Any?>?): Int {
    if (response == null) return 0
    val code = asLong(response["code"], asLong(response["status"]))
    return code.toInt()
}

private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?>? {
    return asMap(source[key])
}

/**
 * Keys become strings. JSON text is parsed as an object, and text that is not a JSON object gives
 * null rather than throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            value.entries.associate { "${it.key}" to it.value }
        }
        is JSONObject -> {
            value.toMap()
        }
        is String -> {
            runCatching { JSONObject(value).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that do not convert to a map are skipped. JSON text that is not an array gives an empty
 * list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        }
        is String -> {
            runCatching { asMapList(JSONArray(value)) }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * Values are converted recursively, so nested objects and arrays become Kotlin maps and lists that
 * asMap and asMapList accept.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = toJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(toJsonValue(opt(index)))
        }
    }
}

private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        // JSONObject.NULL is matched by equality and turned into a Kotlin null, so a JSON null
        // reads the same as a missing key in the helpers below.
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Numbers and booleans are stringified, so 12 gives "12" and 12.0 gives "12.0". A blank result
 * falls back, so asString(" ", "x") gives "x".
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }.ifBlank { fallback }
}

/**
 * Strings are parsed as doubles and truncated, so "12.9" gives 12 and "abc" gives the fallback;
 * true gives 1.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }
}

/**
 * Same rules as asLong, producing an Int.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

private fun setPageIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setBookInfo(state: androidx.compose.runtime.MutableState<BindBookInfo>, value: BindBookInfo) {
    state.value = value
}

private fun setBooksetInfo(state: androidx.compose.runtime.MutableState<BindBooksetInfo>, value: BindBooksetInfo) {
    state.value = value
}

private fun setSubjectItems(state: androidx.compose.runtime.MutableState<List<SubjectBindItem>>, value: List<SubjectBindItem>) {
    state.value = value
}

private fun setSubItems(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems2(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems3(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems4(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

// Cleanup registered by the bind page's DisposableEffect.
private fun DisposableEffectScope.disposeBindPage(): DisposableEffectResult {
    return onDispose { }
}

// Reads the boolean state observed by a tab.
private fun readTabState(state: State<Boolean>): Boolean {
    return state.value
}

// Reads the boolean state observed by a sub row.
private fun readSubRowState(state: State<Boolean>): Boolean {
    return state.value
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setBindItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    // Generic over the state's type; getBindItems sends both its loaded list and all its clears
    // through this one setter.
    state.value = value
}

