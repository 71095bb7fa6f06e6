/*
 * Builds a two-pane, multi-select filter screen: a left column of section titles, a right column
 * with each section's header followed by its option rows, and a confirm bar that returns the
 * choices. Options come from the caller's params or, when a list is requested but not supplied,
 * from loaders run on the IO dispatcher. Each section is a MutableState list of SearchFilterItem,
 * looked up by key through sectionItems. The left-column click handler and the right-list scroll
 * sync both receive the list states, the active index and the section states. flatRightIndex and
 * sectionIndexForFlatIndex convert between a section index and a flat row position in the right
 * list.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The same event name is passed to the car-system page and subscribed to below, so a brand picked
 * there flows back into this page's brand state.
 */
private const val BRAND_EVENT = "search-filter.brand"

/** 左侧栏的分组，顺序即页面显示顺序；列表为空的分组不显示。 */
private val searchFilterSectionTitles = linkedMapOf(
    "books" to "总览账本已同步的账本",
    "filters" to "筛选",
    "profits" to "利润分配",
    "reports" to "检测报告",
    "getcarChannels" to "收车渠道",
    "customerSources" to "客户来源",
    "saletypes" to "销售方式",
    "loans" to "贷款",
    "carLabels" to "车辆标签",
    "carports" to "车库位置",
    "churus" to "出入库申请",
    "payAccounts" to "收支账户",
    "hechePersons" to "合车人",
    "kaipiaos" to "开票过户",
)

/**
 * 多条件筛选页：左侧为分组，右侧为各分组的选项（点选多选，销售方式单选，选“贷款”后才列出贷款选项）。
 * 确定后把各显示分组的已选项（以及车辆品牌）按调用方的字段名回传到 callbackId / event。
 */
@Composable
fun BookCommonSearchFilterSearchFilterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The scope is remembered with this composition, so coroutines launched from click handlers
    // are cancelled when the page leaves.
    val scope = rememberCoroutineScope()
    // Reading the callbacks through rememberUpdatedState lets long-lived lambdas and effects call
    // the latest onBack and onNavigate without restarting.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val title = params.text("title").ifBlank { "筛选" }
    // The result event name is taken from "callbackId" first and from "event" only when that is
    // blank; if both are blank, onSure fires nothing.
    val callbackId = params.text("callbackId").ifBlank { params.text("event") }
    val showBrand = params.flag("showBrand", false)
    // A non-numeric or missing "bookId" falls back to the current book. The value is remembered,
    // so later changes to params do not replace it.
    val bookIdState = remember { mutableStateOf(params.text("bookId").toLongOrNull() ?: bookManagerService.getCurrentBookId()) }

    // Each section keeps its own state list. Replacing a list's value, rather than mutating items,
    // is what triggers recomposition.
    val books = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val filters = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val profits = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val reports = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val getcarChannels = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val customerSources = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val saletypes = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val loans = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val carLabels = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val carports = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val churus = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val items1 = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val items2 = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val payAccounts = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val items3 = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val items4 = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val hechePersons = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    val kaipiaos = remember { mutableStateOf<List<SearchFilterItem>>(emptyList()) }
    // Seeded from params["brand"], then overwritten by brand events or cleared by reset.
    val brand = remember { mutableStateOf(params.brandInfo()) }
    val brandSubscriptionId = remember { mutableStateOf<String?>(null) }

    val leftListState = rememberLazyListState()
    val rightListState = rememberLazyListState()
    // This is the highlighted left-column index. It may point past the end after sections shrink,
    // so reads clamp it.
    val activeIndex = remember { mutableIntStateOf(0) }
    // The request id and the target below are shared between the left click handler and the
    // right-list scroll sync.
    val rightScrollRequestId = remember { mutableIntStateOf(0) }
    val programmaticRightScrollTarget = remember { mutableStateOf<Int?>(null) }
    // A one-slot array holds the running scroll job. The remembered array keeps the same reference
    // across recompositions, and changing its slot does not itself cause recomposition.
    val rightScrollJobRef = remember { arrayOfNulls<Job>(1) }

    // This list is used by onReset, which clears the selection in every state, including states
    // that never appear as a section.
    val allLists = listOf(books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
    // Sections follow the title map's order and are recomputed on every recomposition from the
    // current lists. A section shows only if it has items. For example, loans with two options
    // while the sale type is "全款" are hidden until "贷款" is selected.
    val sections = searchFilterSectionTitles.mapNotNull { (key, sectionTitle) ->
        val list = sectionItems(books.value, filters.value, profits.value, reports.value, getcarChannels.value, customerSources.value, saletypes.value, loans.value, carLabels.value, carports.value, churus.value, items1.value, items2.value, payAccounts.value, items3.value, items4.value, hechePersons.value, kaipiaos.value, key)
        // 贷款选项只在销售方式选了“贷款”时列出
        val visible = list.isNotEmpty() && (key != "loans" || saletypes.value.any { it.selected && it.name == "贷款" })
        if (visible) SearchFilterSection(key, sectionTitle) else null
    }

    // The effect is keyed on params, so a new params map reloads everything. The finally block
    // hides the loading indicator even on failure or cancellation.
    LaunchedEffect(params) {
        Uni.showLoading()
        try {
        val bookId = bookIdState.value
        // The six entries are read back by position (channels, customer sources, labels, carports,
        // pay accounts, invoice transfers), so their order here must match loaded[0]..loaded[5]. A
        // list supplied in params skips its loader. A loader failure gives an empty list, and a
        // failure of the whole block gives six empty lists.
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                listOf(
                    if (params.containsKey("getcarChannelList")) params.names("getcarChannelList").ifEmpty { runCatching { loadCarChannelItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) } else emptyList(),
                    if (params.flag("showCustomerSource", false)) params.names("customerSourcesList").ifEmpty { runCatching { loadCustomerSourceItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) } else emptyList(),
                    if (params.containsKey("carLabelList")) params.names("carLabelList").ifEmpty { runCatching { loadLabelItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) } else emptyList(),
                    if (params.containsKey("carportList")) params.names("carportList").ifEmpty { runCatching { loadCarportItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) } else emptyList(),
                    if (params.flag("showPayAccount", true)) runCatching { loadPayTypeItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) else emptyList(),
                    if (params.containsKey("kaipiaos")) runCatching { loadKaipiaoItems(bookIdState) }.getOrDefault(emptyList()).map(BookCustomItem::displayName) else emptyList(),
                )
            }.getOrDefault(List(6) { emptyList() })
        }
        // Linked books are fetched only when the caller passes "links" and the book id is
        // positive; any error yields no links.
        val links = withContext(Dispatchers.IO) {
            if (params.containsKey("links") && bookId > 0) runCatching { getBookService().getBookLinks(bookId) }.getOrDefault(emptyList()) else emptyList()
        }
        // A record without a numeric bookId becomes 0. Links with bookId 0 or less are dropped on
        // the next line, so such a record never matches.
        val selectedLinks = params.records("links").map { it.text("bookId").toLongOrNull() ?: 0L }
        books.value = links.filter { it.bookId > 0 }.map { SearchFilterItem(name = it.bookName, selected = it.bookId in selectedLinks, bookId = it.bookId) }
        // Each options call takes the current names, then the "…List2" names, which are kept as
        // deleted entries, then the caller's current selection.
        filters.value = options(params.names("filterList"), emptyList(), params.names("filters"))
        getcarChannels.value = options(loaded[0], params.names("getcarChannelList2"), params.names("getcarChannels"))
        customerSources.value = options(loaded[1], params.names("customerSourcesList2"), params.names("customerSources"))
        carLabels.value = options(loaded[2], params.names("carLabelList2"), params.names("carLabels"))
        carports.value = options(loaded[3], params.names("carportList2"), params.names("carports"))
        payAccounts.value = options(loaded[4], params.names("payAccountList2"), params.names("payAccounts"))
        kaipiaos.value = options(loaded[5], emptyList(), params.names("kaipiaos"))
        loans.value = options(params.names("loanList"), emptyList(), params.names("loan"))
        // The two sale types are fixed. A blank "saletype" leaves both unselected. An unknown
        // value such as "分期" is appended as an extra selected option by options.
        if (params.flag("showSaletype", false)) {
            saletypes.value = options(listOf("全款", "贷款"), emptyList(), listOf(params.text("saletype")))
        }
        if (params.flag("showHechePersons", false)) {
            // Person selection is matched on the userId text. A non-numeric userId is stored as 0
            // but still compared as text here.
            val selectedPersons = params.records("hechePersons").map { it.text("userId") }
            hechePersons.value = params.records("hechePersonList").map {
                SearchFilterItem(
                    name = it.text("name"),
                    selected = it.text("userId") in selectedPersons,
                    userId = it.text("userId").toLongOrNull() ?: 0L,
                    portrait = it.text("portrait"),
                )
            }
        }
        } finally {
            Uni.hideLoading()
        }
    }

    // The effect is keyed on Unit, so it subscribes once for the page's lifetime. The state
    // holding the subscription id is handed to BrandSubscriptionDisposer, which serves as the
    // effect's dispose result.
    DisposableEffect(Unit) {
        brandSubscriptionId.value = EventUtil.on(BRAND_EVENT) { data ->
            val map = data as? Map<*, *> ?: return@on
            brand.value = SearchFilterBrandInfo(
                brand = map["brand"]?.toString().orEmpty(),
                carBrandId = map["carBrandId"]?.toString().orEmpty(),
                series = map["series"]?.toString().orEmpty(),
                carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
            )
        }
        BrandSubscriptionDisposer(brandSubscriptionId)
    }

    // 右侧滚动时同步左侧高亮分组
    LaunchedEffect(sections) {
        // The effect restarts whenever sections changes, so the sync object is always built around
        // the current section list.
        val sync = LeftListSync(leftListState, activeIndex, programmaticRightScrollTarget, sections, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
        // snapshotFlow emits only when the right list's first visible index actually changes, and
        // each new index is handed to sync.
        snapshotFlow { rightListState.firstVisibleItemIndex }.collect { sync(it) }
    }

    // Only visible sections contribute, so a hidden loans section adds no "loan" key at this
    // point.
    fun onSure() {
        // A linked map keeps result keys in section order.
        val result = linkedMapOf<String, Any?>()
        // Books and partner persons return records, the sale type returns a single name ("" when
        // none is chosen), and the other sections return name lists under their own key.
        sections.forEach { section ->
            val selected = sectionItems(books.value, filters.value, profits.value, reports.value, getcarChannels.value, customerSources.value, saletypes.value, loans.value, carLabels.value, carports.value, churus.value, items1.value, items2.value, payAccounts.value, items3.value, items4.value, hechePersons.value, kaipiaos.value, section.key)
                .filter { it.selected }
            // "books" is reported under "links" and "saletypes" under "saletype", matching the
            // param names the page was opened with.
            when (section.key) {
                "books" -> result["links"] = selected.map { mapOf("bookId" to it.bookId, "name" to it.name) }
                "hechePersons" -> result["hechePersons"] = selected.map { mapOf("name" to it.name, "userId" to it.userId, "portrait" to it.portrait) }
                "saletypes" -> result["saletype"] = selected.firstOrNull()?.name.orEmpty()
                "loans" -> result["loan"] = selected.map { it.name }
                else -> result[section.key] = selected.map { it.name }
            }
        }
        // 销售方式不是贷款时，贷款选项一并清空
        if (result.containsKey("saletype") && !result.containsKey("loan")) result["loan"] = emptyList<String>()
        // The brand is added only when the brand row is shown, as a map of the four brand fields.
        if (showBrand) {
            val info = brand.value
            result["brand"] = mapOf("brand" to info.brand, "carBrandId" to info.carBrandId, "series" to info.series, "carSeriesId" to info.carSeriesId)
        }
        // The page is popped first, and the result is fired afterwards only when an event name was
        // given.
        currentOnBack()
        if (callbackId.isNotBlank()) EventUtil.fireSticky(callbackId, result)
    }

    // Reset only unselects items and clears the brand. It reloads nothing, so deleted and appended
    // options stay in the lists.
    fun onReset() {
        allLists.forEach { state -> state.value = state.value.map { it.copy(selected = false) } }
        brand.value = SearchFilterBrandInfo()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The right-hand button of the nav bar runs onReset.
        NavBar(title = title, onBackClick = currentOnBack, rightText = "重置", onRightClick = ::onReset)
        if (showBrand) {
            // With both brand and series empty, " ".trim() is blank, so "全部品牌" is shown.
            val brandText = "${brand.value.brand} ${brand.value.series}".trim().ifBlank { "全部品牌" }
            // The car-system page is opened at level 2 with BRAND_EVENT as its event, and its
            // answer reaches the subscription above.
            SearchFilterBrandRow(brandText) {
                currentOnNavigate("pages/common/carsystem/carsystem", mapOf("level" to 2, "event" to BRAND_EVENT, "carType" to params.text("carType")))
            }
        }
        // The weight lets the two columns take all the height left between the nav bar and the
        // confirm bar.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                modifier = Modifier
                    .width(100.dp)
                    .fillMaxHeight()
                    .background(colorResource(R.color.color_F5F5F5)),
                state = leftListState
            ) {
                // Left rows are keyed by section key, so rows keep their identity when a section
                // such as loans appears or disappears.
                items(count = sections.size, key = { sections[it].key }) { index ->
                    val section = sections[index]
                    // The click handler is rebuilt only when the index or the section list
                    // changes.
                    val onClick = remember(index, sections) {
                        ScrollRightToIndex(rightScrollJobRef, index, scope, rightScrollRequestId, programmaticRightScrollTarget, activeIndex, rightListState, sections, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
                    }
                    // 左侧栏宽度有限，这一组用短标题
                    SearchFilterLeftSectionItem(
                        label = if (section.title == "总览账本已同步的账本") "同步账本" else section.title,
                        selected = index == activeIndex.intValue.coerceAtMost(sections.lastIndex),
                        onClick = onClick,
                    )
                }
            }
            // Each section adds one header row plus one row per option. flatRightIndex and
            // sectionIndexForFlatIndex count rows in this same way.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(colorResource(R.color.color_FFFFFF)),
                state = rightListState
            ) {
                // sectionItems is read again from current state so the rows match the sections
                // computed above.
                sections.forEach { section ->
                    val list = sectionItems(books.value, filters.value, profits.value, reports.value, getcarChannels.value, customerSources.value, saletypes.value, loans.value, carLabels.value, carports.value, churus.value, items1.value, items2.value, payAccounts.value, items3.value, items4.value, hechePersons.value, kaipiaos.value, section.key)
                    // Header keys are prefixed so they cannot collide with option-row keys.
                    item(key = "header-${section.key}") { SearchFilterSectionHeader(section.title) }
                    // Option keys combine section key, index and name, so duplicate names within a
                    // section still get distinct keys.
                    items(
                        count = list.size,
                        key = SearchFilterItemKey({ index, item -> "${section.key}-$index-${item.name}" }, list),
                        contentType = SearchFilterItemContentType(list),
                    ) { index ->
                        val onClick = remember(section, index) {
                            ToggleSectionItemOne(section, index, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
                        }
                        SearchFilterRow(
                            item = list[index],
                            showDivider = index < list.lastIndex,
                            itemStartPadding = if (section.key == "loans") 29.dp else 15.dp,
                            onClick = onClick,
                        )
                    }
                }
            }
        }
        // This bottom bar stays outside the weighted row, so it is always visible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp, vertical = 6.dp)
        ) {
            // A 21dp radius on a 42dp height gives fully rounded ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onSure() },
                contentAlignment = Alignment.Center
            ) {
                // The font size goes through the display service, so it follows the app's text
                // scaling.
                Text(text = "确定", color = colorResource(R.color.color_FFFFFF), fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 按分组 key 取出对应的选项列表；未知 key 返回空列表。 */
internal fun sectionItems(
    books: List<SearchFilterItem>,
    filters: List<SearchFilterItem>,
    profits: List<SearchFilterItem>,
    reports: List<SearchFilterItem>,
    getcarChannels: List<SearchFilterItem>,
    customerSources: List<SearchFilterItem>,
    saletypes: List<SearchFilterItem>,
    loans: List<SearchFilterItem>,
    carLabels: List<SearchFilterItem>,
    carports: List<SearchFilterItem>,
    churus: List<SearchFilterItem>,
    items1: List<SearchFilterItem>,
    items2: List<SearchFilterItem>,
    payAccounts: List<SearchFilterItem>,
    items3: List<SearchFilterItem>,
    items4: List<SearchFilterItem>,
    hechePersons: List<SearchFilterItem>,
    kaipiaos: List<SearchFilterItem>,
    key: String,
): List<SearchFilterItem> = when (key) {
    "books" -> books
    "filters" -> filters
    "profits" -> profits
    "reports" -> reports
    "getcarChannels" -> getcarChannels
    "customerSources" -> customerSources
    "saletypes" -> saletypes
    "loans" -> loans
    "carLabels" -> carLabels
    "carports" -> carports
    "churus" -> churus
    "items1" -> items1
    "items2" -> items2
    "payAccounts" -> payAccounts
    "items3" -> items3
    "items4" -> items4
    "hechePersons" -> hechePersons
    "kaipiaos" -> kaipiaos
    else -> emptyList()
}

/** 切换某分组第 index 项的选中状态；销售方式为单选。 */
internal fun toggleItem(
    books: MutableState<List<SearchFilterItem>>,
    filters: MutableState<List<SearchFilterItem>>,
    profits: MutableState<List<SearchFilterItem>>,
    reports: MutableState<List<SearchFilterItem>>,
    getcarChannels: MutableState<List<SearchFilterItem>>,
    customerSources: MutableState<List<SearchFilterItem>>,
    saletypes: MutableState<List<SearchFilterItem>>,
    loans: MutableState<List<SearchFilterItem>>,
    carLabels: MutableState<List<SearchFilterItem>>,
    carports: MutableState<List<SearchFilterItem>>,
    churus: MutableState<List<SearchFilterItem>>,
    items1: MutableState<List<SearchFilterItem>>,
    items2: MutableState<List<SearchFilterItem>>,
    payAccounts: MutableState<List<SearchFilterItem>>,
    items3: MutableState<List<SearchFilterItem>>,
    items4: MutableState<List<SearchFilterItem>>,
    hechePersons: MutableState<List<SearchFilterItem>>,
    kaipiaos: MutableState<List<SearchFilterItem>>,
    key: String,
    index: Int,
) {
    // An unknown key returns without changing any state.
    val state = when (key) {
        "books" -> books
        "filters" -> filters
        "profits" -> profits
        "reports" -> reports
        "getcarChannels" -> getcarChannels
        "customerSources" -> customerSources
        "saletypes" -> saletypes
        "loans" -> loans
        "carLabels" -> carLabels
        "carports" -> carports
        "churus" -> churus
        "items1" -> items1
        "items2" -> items2
        "payAccounts" -> payAccounts
        "items3" -> items3
        "items4" -> items4
        "hechePersons" -> hechePersons
        "kaipiaos" -> kaipiaos
        else -> return
    }
    // An out-of-range index is ignored rather than throwing.
    if (index !in state.value.indices) return
    // The whole list is replaced so that a state change is recorded.
    state.value = state.value.mapIndexed { i, item ->
        when {
            // Tapping flips only the chosen item, so tapping a selected sale type leaves none
            // selected.
            i == index -> item.copy(selected = !item.selected)
            // For sale types, every other item is cleared. For example, [全款✓, 贷款] tapped at 1
            // becomes [全款, 贷款✓].
            key == "saletypes" -> item.copy(selected = false)
            else -> item
        }
    }
}

/** 右侧列表中第 index 个分组标题的位置：每个分组占一行标题加它的选项行。 */
internal fun flatRightIndex(sections: List<SearchFilterSection>, index: Int, count: (SearchFilterSection) -> Int): Int =
    sections.take(index).sumOf { 1 + count(it) }

/** 右侧列表位置 flatIndex 所在的分组下标。 */
internal fun sectionIndexForFlatIndex(sections: List<SearchFilterSection>, flatIndex: Int, count: (SearchFilterSection) -> Int): Int {
    var start = 0
    sections.forEachIndexed { i, section ->
        val end = start + 1 + count(section)
        if (flatIndex < end) return i
        start = end
    }
    // A position past the last row maps to the last section. An empty section list maps to 0.
    return sections.lastIndex.coerceAtLeast(0)
}

/**
 * Shows the fixed "车辆品牌" label, then the chosen brand text in the remaining width, shortened with
 * an ellipsis on one line. The whole row is tappable.
 */
@Composable
private fun SearchFilterBrandRow(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "车辆品牌", color = colorResource(R.color.color_454545), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
        Text(
            text = text,
            modifier = Modifier.weight(1f).padding(start = 15.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A selected row gets a white background and red bold text, and an unselected row blends into the
 * grey column. The label is cut to one line.
 */
@Composable
private fun SearchFilterLeftSectionItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (selected) R.color.color_FFFFFF else R.color.color_F5F5F5))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = label,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The header sits on the page background colour so it separates sections in the white right list.
 */
@Composable
private fun SearchFilterSectionHeader(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 15.dp, vertical = 8.dp)
    ) {
        Text(text = title, color = colorResource(R.color.color_C40000), fontSize = getDisplayService().getFontSize(14f).sp)
    }
}

/**
 * The click area covers the row and its divider. Colour and icon follow item.selected, and the
 * divider starts at the same inset as the text.
 */
@Composable
private fun SearchFilterRow(item: SearchFilterItem, showDivider: Boolean, itemStartPadding: Dp, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(start = itemStartPadding, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                // 已删除的选项仍可筛选历史账单，名称后注明
                text = if (item.del) "${item.name}(已删除)" else item.name,
                modifier = Modifier.weight(1f),
                color = colorResource(if (item.selected) R.color.color_C40000 else R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Image(
                painter = painterResource(if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = itemStartPadding)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
        }
    }
}

/** 选项名去重：先是现有选项，再是已删除但仍在用的选项（del），最后补上已选却不在列表里的项。 */
private fun options(names: List<String>, deleted: List<String>, selected: List<String>): List<SearchFilterItem> {
    // Matching is by exact name, after blank names are dropped. For example, names [A, B], deleted
    // [B, C] and selected [C, D] give A, B, C (deleted, selected) and D (selected).
    val list = mutableListOf<SearchFilterItem>()
    // Later duplicates of a name are dropped, so the first occurrence fixes the order.
    names.filter { it.isNotBlank() }.distinct().forEach { list += SearchFilterItem(name = it, selected = it in selected) }
    deleted.filter { it.isNotBlank() && list.none { item -> item.name == it } }.distinct()
        .forEach { list += SearchFilterItem(name = it, selected = it in selected, del = true) }
    // Selections missing from both lists are kept as selected items, so a saved choice survives a
    // changed option list.
    selected.filter { it.isNotBlank() && list.none { item -> item.name == it } }.distinct()
        .forEach { list += SearchFilterItem(name = it, selected = true) }
    return list
}

/**
 * A missing or non-map "brand" entry yields all four fields empty.
 */
private fun Map<String, Any?>.brandInfo(): SearchFilterBrandInfo {
    val map = (this["brand"] as? Map<*, *>).orEmpty()
    return SearchFilterBrandInfo(
        brand = map["brand"]?.toString().orEmpty(),
        carBrandId = map["carBrandId"]?.toString().orEmpty(),
        series = map["series"]?.toString().orEmpty(),
        carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
    )
}

/**
 * Works on any map, so it reads both params and converted records. Null and JSONObject.NULL both
 * become "".
 */
private fun Map<*, *>.text(key: String): String = when (val value = this[key]) {
    null, JSONObject.NULL -> ""
    else -> value.toString().trim()
}

/**
 * Only "true" and "1" count as true for strings, so any other string, including "yes", gives false
 * rather than the default. The default applies only to a missing key or another type.
 */
private fun Map<String, Any?>.flag(key: String, default: Boolean): Boolean = when (val value = this[key]) {
    is Boolean -> value
    is String -> value == "true" || value == "1"
    is Number -> value.toInt() != 0
    else -> default
}

/**
 * Lists, arrays and JSONArray are all accepted. Any other value, including a single string, counts
 * as an empty list.
 */
private fun Map<String, Any?>.list(key: String): List<Any?> = when (val value = this[key]) {
    is List<*> -> value
    is Array<*> -> value.toList()
    is JSONArray -> (0 until value.length()).map { value.opt(it) }
    else -> emptyList()
}

/** 选项可以是字符串，也可以是带 name / itemName 的对象。 */
private fun Map<String, Any?>.names(key: String): List<String> = list(key).mapNotNull { value ->
    when (value) {
        is String -> value.trim()
        is Map<*, *> -> (value["name"] ?: value["itemName"])?.toString()?.trim()
        is JSONObject -> value.optString("name").ifBlank { value.optString("itemName") }.trim()
        is BookCustomItem -> value.displayName
        else -> null
    }?.takeIf { it.isNotBlank() }
}

/**
 * JSONObject records become maps of their raw opt values, so a nested JSON null stays
 * JSONObject.NULL, which text() reads as "". Other types are dropped.
 */
private fun Map<String, Any?>.records(key: String): List<Map<*, *>> = list(key).mapNotNull { value ->
    when (value) {
        is Map<*, *> -> value
        is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
        else -> null
    }
}
