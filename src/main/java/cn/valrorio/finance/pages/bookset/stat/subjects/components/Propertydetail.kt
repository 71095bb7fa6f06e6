package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun StatSubjectsPropertydetailComponent(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatSubjectsPropertydetail") }
    val scope = rememberCoroutineScope()
    val labelPickerController = remember { LabelPickerController() }
    val listState = rememberLazyListState()
    
    // Read once per composition lifetime, so a later change of user is not picked up by this
    // screen.
    val userId = remember { userService.runtimeUserId }

    // 路由数据
    val routeData = remember { mutableStateOf(params.toPropertyDetailRouteData()) }

    // 页面标题
    val navTitle = remember { mutableStateOf(routeData.value.title()) }

    // 查询参数
    val queryParam = remember { mutableStateOf(routeData.value.toQueryParam()) }

    // 分页信息
    val pageInfo = remember { mutableStateOf(PropertyDetailPageInfo()) }

    // 明细列表
    val subjects = remember { mutableStateOf<List<PropertyDetailRow>>(emptyList()) }

    // 期间列表
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }

    // 加载状态
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // 当前打开的期间选择器
    val pickerType = remember { mutableStateOf("") }

    // 账簿ID
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

    // 列表是否已离开顶部
    val showScrollToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    // 初始化加载数据
    LaunchedEffect(params) {
        // 解析路由参数
        val data = params.toPropertyDetailRouteData()
        // Re-reads the current book set ID before the cache lookup, so the key does not depend on
        // the ID captured when bsId was first remembered.
        val currentBsId = ensureContext(bsId)

        // A snapshot for the same book set and code restores the whole page and returns early, so
        // loadDates is not run and the list keeps its earlier pages and scroll data.
        PropertyDetailPageStateCache.get(currentBsId, data.code)?.let { snapshot ->
            bsId.longValue = snapshot.bsId
            routeData.value = snapshot.routeData
            navTitle.value = snapshot.navTitle
            queryParam.value = snapshot.queryParam
            pageInfo.value = snapshot.pageInfo
            subjects.value = snapshot.subjects
            dates.value = snapshot.dates
            // The loading flags are not part of the snapshot and are cleared, so a restored page
            // never shows a spinner.
            isLoading.value = false
            isRefreshing.value = false
            isLoadingMore.value = false
            EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())
            return@LaunchedEffect
        }

        // routeData must be set first, because title() and toQueryParam() below both read
        // routeData.value.
        routeData.value = data
        navTitle.value = routeData.value.title()
        queryParam.value = routeData.value.toQueryParam()

        // Fired on both the cached and the fresh path before any data is loaded.
        EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())

        // 加载会计期间
        loadDates(
            userId, logger, bsId, queryParam, dates, isLoading, subjects, listState,
            pageInfo, navTitle, routeData, isLoadingMore
        )
    }

    // 滚动到底部加载更多
    LaunchedEffect(listState, subjects.value, pageInfo.value.lastPage, isLoading.value) {
        // On an empty list this emits 0. distinctUntilChanged stops the same index from triggering
        // another load, and the effect keys restart collection whenever the list, lastPage or
        // isLoading change.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(loadMoreCollector(
                subjects, pageInfo, isLoading, scope, isRefreshing,
                isLoadingMore, userId, logger, bsId, queryParam,
                navTitle, routeData, dates
            ))
    }

    val handleBack = {
        leavePage(onBack)
    }

    val handleSearch = {
        search(
            scope, bsId, queryParam, navTitle, routeData, pageInfo,
            subjects, dates, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handlePickStartDate = {
        openStartDatePicker(
            labelPickerController, dates, pickerType, queryParam, scope, bsId, navTitle,
            routeData, pageInfo, subjects, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handlePickEndDate = {
        openEndDatePicker(
            labelPickerController, dates, pickerType, queryParam, scope, bsId, navTitle,
            routeData, pageInfo, subjects, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handleSort = {
        sort(
            scope, queryParam, bsId, navTitle, routeData, pageInfo, subjects,
            dates, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handleRefresh = {
        refresh(
            scope, pageInfo, isLoading, isRefreshing, isLoadingMore, userId,
            logger, bsId, queryParam, subjects, navTitle, routeData, dates
        )
    }

    val handleScrollToTop = {
        scope.launch {
            // Jumps to the top without animation.
            listState.scrollToItem(index = 0)
        }
        Unit
    }

    val handleRowClick: (PropertyDetailRow) -> Unit = { data ->
        openVoucher(
            onNavigate, bsId, queryParam, navTitle, routeData,
            pageInfo, subjects, dates, data
        )
    }

    PropertyDetailContent(
        navTitle = navTitle.value,
        queryParam = queryParam.value,
        pageInfo = pageInfo.value,
        subjects = subjects.value,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        isLoadingMore = isLoadingMore.value,
        showScrollToTop = showScrollToTop.value,
        listState = listState,
        onBack = handleBack,
        onKeywordChange = { text ->
            keywordChanged(
                text, queryParam, bsId, navTitle,
                routeData, pageInfo, subjects, dates
            )
        },
        onSearch = handleSearch,
        onPickStartDate = handlePickStartDate,
        onPickEndDate = handlePickEndDate,
        onSort = handleSort,
        onRefresh = handleRefresh,
        onScrollToTop = handleScrollToTop,
        onRowClick = handleRowClick
    )

    LabelPicker(labelPickerController)
}

private fun searchDates(
    dates: MutableState<List<String>>,
    queryParam: MutableState<PropertyDetailParam>
) {
    // The filter replaces the list, so each call narrows the current result further. Matching
    // ignores case, and an empty keyword keeps every entry because contains("") is true.
    val info = dates.value.filter { it.contains(queryParam.value.keyword, true) }
    dates.value = info
}

private suspend fun ensureContext(bsId: MutableLongState): Long {
    val resolvedBsId = booksetManagerService.getCurrentBsId()
    bsId.longValue = resolvedBsId
    return resolvedBsId
}

/**
 * Missing keys fall back to the defaults of PropertyDetailRouteData: code 0, level 0, month null.
 * level is given a floor of 0, while code accepts any Long.
 */
private fun Map<String, Any?>.toPropertyDetailRouteData(): PropertyDetailRouteData {
    val defaultData = PropertyDetailRouteData()
    return defaultData.copy(
        code = parseLong(
            params = this,
            key = "code",
            defaultValue = defaultData.code,
            minValue = Long.MIN_VALUE
        ),
        level = parseLong(
            params = this,
            key = "level",
            defaultValue = defaultData.level,
            minValue = 0L,
            maxValue = Long.MAX_VALUE
        ),
        month = parseItem(this, "month", defaultData.month)
    )
}

private fun PropertyDetailRouteData.title(): String {
    // Code 0 with level 0 means no filter. An unknown level or a code not found in the item
    // properties also falls back to "全部".
    if (code == 0L && level == 0L) {
        return "全部"
    }
    val itemLevel = when (level) {
        0L -> ItemPropertyLevel.Root
        1L -> ItemPropertyLevel.Catalog
        2L -> ItemPropertyLevel.Property
        else -> return "全部"
    }
    val target = booksetManagerService.getItemProperties(itemLevel)
        .firstOrNull { it.code == code }
        ?: return "全部"
    // For level 1 and name "A" this gives "1 A". trim drops the trailing space when the name is
    // blank.
    return "$level ${target.name}".trim()
}

private fun PropertyDetailRouteData.toQueryParam(): PropertyDetailParam {
    // level.toInt() keeps only the low 32 bits of the Long.
    return PropertyDetailParam(
        code = code,
        level = level.toInt(),
        month = month
    )
}

/**
 * A null month is sent as an empty string, so the map never holds null.
 */
private fun PropertyDetailParam.toParams(): Map<String, Any> {
    return mapOf(
        "code" to code,
        "level" to level,
        "month" to (month ?: "")
    )
}

private fun PropertyDetailParam.copyWithPage(page: Int): PropertyDetailParam {
    return copy(page = page)
}

/**
 * Changing the period resets paging to the first page.
 */
private fun PropertyDetailParam.copyWithMonth(month: String?): PropertyDetailParam {
    return copy(month = month, page = 1)
}

private fun pageState(pageInfo: PropertyDetailPageInfo): PropertyDetailPageState {
    return PropertyDetailPageState(
        total = pageInfo.total.toInt(),
        page = pageInfo.page,
        pageSize = pageInfo.pageSize.toInt(),
        lastPage = pageInfo.lastPage.toInt()
    )
}

private fun Int?.orZero(): Int {
    return this ?: 0
}

private fun saveCache(
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    dates: MutableState<List<String>>
) {
    // The snapshot stores the code from queryParam, which is the value used with bsId when the
    // cache is read back.
    PropertyDetailPageStateCache.put(
        bsId.longValue,
        PropertyDetailPageSnapshot(
            bsId = bsId.longValue,
            code = queryParam.value.code,
            queryParam = queryParam.value,
            navTitle = navTitle.value,
            routeData = routeData.value,
            pageInfo = pageInfo.value,
            subjects = subjects.value,
            dates = dates.value
        )
    )
}

@Composable
private fun PropertyDetailContent(
    navTitle: String,
    queryParam: PropertyDetailParam,
    pageInfo: PropertyDetailPageInfo,
    subjects: List<PropertyDetailRow>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    showScrollToTop: Boolean,
    listState: LazyListState,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onPickStartDate: () -> Unit,
    onPickEndDate: () -> Unit,
    onSort: () -> Unit,
    onRefresh: () -> Unit,
    onScrollToTop: () -> Unit,
    onRowClick: (PropertyDetailRow) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White)
    ) {
        NavBar(
            left = {
                Icon(
                    painter = painterResource(Res.drawable.chevron_backward),
                    contentDescription = null,
                    tint = Color.Black,
                    modifier = Modifier.step_7().clickable { onBack() }
                )
            },
            title = navTitle,
            blurMode = BlurMode.BlurLight
        )
        StatSubjectsTableColumnHeaders(level = queryParam.level)
        Divider()
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState
        ) {
            // Only a trailing "凭证" is removed from the overview, and a null overview shows as an
            // empty string.
            items(items = subjects) { row ->
                StatSubjectsTableRow(
                    enableClick = true,
                    time = row.date.orEmpty(),
                    drcr = row.drcr.orEmpty(),
                    overview = row.overview?.removeSuffix("凭证").orEmpty(),
                    debit = row.d.amountMinusWan(),
                    credit = row.c.amountMinusWan(),
                    endingBal = row.bal.amountMinusWan(),
                    onClick = { onRowClick(row) },
                    modifier = Modifier.clickable { onRowClick(row) }
                )
                Divider()
            }
            // Trailing space of 110dp plus the navigation bar inset, so the last row can scroll
            // clear of the bottom edge.
            item {
                Spacer(
                    modifier = Modifier.fillMaxWidth().height(110.dp)
                        .navigationBarsPadding()
                )
            }
        }
    }
}

/**
 * The amount is shown in units of ten thousand. For example, 123456.0 becomes 12.3456, which is
 * then passed to decimal(2). Null stays null.
 */
private fun Double?.amountMinusWan(): String? {
    if (this == null) {
        return null
    }
    val tmp = this / 10000.0
    return tmp.toString().decimal(2)
}

private fun displayDate(date: String): String {
    // Uses only the first character, so "3" gives "3月". An empty string throws
    // NoSuchElementException.
    return "${date.first()}月"
}

data class PropertyDetailRouteData(
    val code: Long = 0L,
    val level: Long = 0L,
    val month: String? = null
)

/**
 * page and lastPage both start at 1, so before any load there is no further page.
 */
data class PropertyDetailPageInfo(
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 0,
    val lastPage: Int = 1,
    val hasMore: Boolean = false
)

private const val LOAD_TYPE_LOAD = "load"

private const val LOAD_TYPE_REFRESH = "refresh"

private const val LOAD_TYPE_RELOAD = "reload"

private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"
