/*
 * Shows the combined bill statistics for one book as a filter header, a paged bill list whose rows
 * can be ticked for the summary, and a date picker overlay. The query parameters live in the book
 * complex bill service and are mirrored into Compose state. Every filter edit goes through
 * updateComplexParams, which writes the service first and then copies the result and a rebuilt tag
 * list into state; loadFirstPage then fetches page one and the summary again. Picker pages are
 * opened by navigation and answer through one-shot EventUtil listeners. Scroll position and panel
 * state are saved per book in module-level maps and read back on the next composition.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookComplexBillService
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.getBookComplexBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookService
import java.util.Calendar
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.CashbookStatisticsComplexFilterPanel
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexTopSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatDailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatVehicleSummaryData
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsDailyLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsLineItem
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyItemData
import java.time.YearMonth
import org.json.JSONObject
import cn.valrorio.book.services.ComplexDateRange
import cn.valrorio.book.services.ComplexDateRangeItem
import cn.valrorio.common.models.LinkBookFilterRef
import org.json.JSONArray

private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"

private const val DATE_RANGE_ROUTE = "pages/book/statistics/statistics/components/complex/components/date"

private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"

private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"

/**
 * Page size asked of the service for every page. It also decides the last page locally, because
 * loadFirstPage and requestSmoothPage treat a page with fewer bills than this as the last one. It
 * is also the fallback when the server reports a page size of zero or less.
 */
private const val PAGE_SIZE = 20

/**
 * Values passed as field to cashbookStatisticsComplexPanelOpenDatePickerBothByField. Only 1
 * selects the end field there, so 0 or any other number opens the picker on the start field.
 */
private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

/**
 * Saved list position per book id, as (first visible item index, its scroll offset). It is written
 * when the panel is disposed and read as the initial LazyListState position, so a book never seen
 * before starts at (0, 0). Being top-level, it outlives every composition until
 * resetComplexStatisticsPanelCache clears it.
 */
internal val complexListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

/**
 * Saved panel state per book id. The dispose-time save writes it, and so does registerCallback:
 * whenever a picker page answers, the entry is rewritten with the service's latest params and
 * initialLoaded set to false. A panel rebuilt from that entry therefore requests page one again.
 */
internal val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>()

/**
 * Pending listeners keyed by the picker key given to registerCallback, stored as (event name,
 * listener id). Keeping one entry per key lets a second open of the same picker unregister the
 * first listener. It also lets the reset function unregister every listener that is still waiting.
 */
private val complexCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * 清理 ComplexPanel 的模块级缓存。
 * 包含滚动位置、面板状态、回调记录和复杂账单服务参数。
 */
fun resetComplexStatisticsPanelCache() {
    complexListScrollCache.clear()
    complexPanelStateCache.clear()
    // Listeners are unregistered before the map is cleared, because the ids can no longer be
    // reached once the records are gone. A listener that fired later would still write into the
    // state cache that has just been cleared.
    complexCallbackRecords.values.forEach { (eventName, callbackId) -> EventUtil.off(eventName, callbackId) }
    complexCallbackRecords.clear()
    // Service params are reset last. The next panel built without saved state then takes whatever
    // params the service holds after its reset, not the ones left by the previous session.
    bookComplexBillService.resetComplexParams()
}

/**
 * Route entry point. The panel gets the default book id of 0, so it resolves the book through
 * getBookService, and it stays active.
 */
@Composable
fun BookStatisticsStatisticsComponentsComplexComplexPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsComplexPanel(onNavigate = onNavigate)
}


/**
 * 复杂查询面板
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsComplexPanel(
	modifier: Modifier = Modifier,
	bookId: Long = 0L,
	active: Boolean = true,
	onNavigate: (String, Map<String, Any?>) -> Unit = { route, args -> }
) {
	// Composition-bound scope that launches every load started by a tap or a picker answer. Its
	// coroutines are cancelled when the panel leaves composition.
	val scope = rememberCoroutineScope()

	// A book id of 0 or below means the current book from getBookService. Every cache and every
	// per-book remembered state below is keyed by this resolved id, so switching books gives a
	// separate scroll position, list and filter state.
	val currentBookId = remember(bookId) {
		if (bookId <= 0L) getBookService().getBookId() else bookId
	}

	val savedListScroll = remember(currentBookId) {
		complexListScrollCache[currentBookId] ?: (0 to 0)
	}

	// Null for a book with no saved state yet. Each remembered state below then falls back to its
	// own default, and the query params fall back to what the service currently holds.
	val savedPanelState = remember(currentBookId) {
		complexPanelStateCache[currentBookId]
	}

	// **********************  LazyList State Area Begin  ************************

	val density = LocalDensity.current
	// 限制惯性滑动的最大速度（3500dp/s）
	val defaultListFlingBehavior = ScrollableDefaults.flingBehavior()
	// The speed cap is converted to pixels per second for the current density; at density 3 it is
	// 10500 px/s. The wrapper below is rebuilt only when the default behavior or this value
	// changes.
	val maxFlingVelocityPx = with(density) { 3500.dp.toPx() }
	val listFlingBehavior = remember(defaultListFlingBehavior, maxFlingVelocityPx) {

		return@remember object : FlingBehavior {

			override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
				// 将传入的初始惯性速度限制在最大速度范围内，超过最大速度则使用最大速度进行滑动
				val limitedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
				// Only the input is clamped, and the default behavior does all the decelerating.
				// At density 3, for example, a fling of -15000 px/s runs as -10500 px/s, while a
				// fling of 2000 px/s passes through untouched.
				val remainingVelocity = with(defaultListFlingBehavior) {
					performFling(limitedVelocity)
				}

				// 返回默认滑动行为返回的剩余速度
				return remainingVelocity
			}

		}
	}

	// 前后各预加载半屏
	val lazyListCacheWindow = remember {
		LazyLayoutCacheWindow(0.5f, 0.5f)
	}

	// The initial position comes from the saved scroll pair. rememberLazyListState applies the
	// initial arguments only when the state is first created, so a later change to savedListScroll
	// does not move the list.
	val listState = rememberLazyListState(
		cacheWindow = lazyListCacheWindow,
		initialFirstVisibleItemIndex = savedListScroll.first,
		initialFirstVisibleItemScrollOffset = savedListScroll.second
	)

	// postAppend 列表尾部追加
	val smoothList = remember(currentBookId) {
		// A saved data source is reused as it is, which keeps its loaded pages when the user
		// leaves the book and comes back. A new one pages by PAGE_SIZE and identifies bills by
		// complexSelectKey, the same key that ticking and the ignore list use.
		savedPanelState?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { it.complexSelectKey() }
	}

	// **********************  LazyList State Area End  ************************

	val currentOnNavigate = rememberUpdatedState(onNavigate)
	// The currentOnNavigate holder above is what picker listeners and click handlers call. A
	// handler created before a recomposition therefore still navigates with the latest onNavigate
	// instead of the one it captured.
	val currentActive = rememberUpdatedState(active)

	val callbackRecords = complexCallbackRecords

	// Mirrors every bill the data source has loaded, with its click flag. Selection handlers edit
	// this list and push it back into smoothList. While it is empty, the back-to-top button is not
	// drawn.
	val billList = remember(currentBookId) { mutableStateOf(savedPanelState?.billList ?: emptyList()) } // Compose-only UI list cache

	// The summary comes back from the saved state. Otherwise it starts from the data class
	// defaults until the first load or a ticked bill replaces it.
	val summaryData = remember(currentBookId) {
		mutableStateOf(savedPanelState?.summaryData ?: StatComplexSummaryData())
	}

	// 查询条件
	val condition = remember(currentBookId) {
		// Filter condition lists returned by the last first-page query. onFilterClick sends them
		// to the filter page next to the current selections.
		mutableStateOf(savedPanelState?.condition ?: ComplexCondition())
	}

	// 请求参数
	val param = remember(currentBookId) {
		// Without saved state, the params are read from the book complex bill service, which holds
		// the real values. Every later edit goes through updateComplexParams, which rewrites this
		// state from the service after the service has applied the change.
		mutableStateOf(savedPanelState?.param ?: getBookComplexBillService().getComplexParams())
	}

	// 选中项
	val selectedList = remember(currentBookId) {
		// Saved tags are used first; otherwise the tags are rebuilt from the saved params. A book
		// with no saved state starts with no tags, even if the service params already carry
		// filters, until the params are next synced.
		mutableStateOf(
			savedPanelState?.selectedList ?: savedPanelState?.param?.buildSelectedList()
			?: emptyList<ComplexSelectedTagItem>()
		)
	}

	// Restored from the saved panel state and saved back on dispose. It is not read anywhere else
	// in this panel.
	val showMore = remember(currentBookId) { mutableStateOf(savedPanelState?.showMore ?: false) }

	val searching = remember { mutableStateOf(false) } // 搜素按钮加载 UI

	val refreshing = remember { mutableStateOf(false) }

	// searching and resetSearching are handed to the loaders as their loading and loadingMore
	// flags. While either one is true, a refresh is dropped and a filter change waits for it to
	// clear. searching also swaps the empty-list content for the loading animation.
	val resetSearching = remember { mutableStateOf(false) }

	// 记住最后一页

	val lastPage = remember(currentBookId) { mutableStateOf(savedPanelState?.lastPage ?: false) }

	// 成员 / 组管理员 / 管理员 / 创始人
	val memberRole = remember(currentBookId) { mutableStateOf(savedPanelState?.memberRole ?: "成员") }

	// Saved as true when the panel is disposed after loading, so coming back to the book skips the
	// first-page request in the LaunchedEffect below. registerCallback sets it back to false in
	// the cache after a picker answer, so the rebuilt panel requests page one again.
	val initialLoaded = remember(currentBookId) {
		mutableStateOf(savedPanelState?.initialLoaded ?: false)
	} // 标记是否完成首次请求

	// 记住当前页码
	val pageNum = remember(currentBookId) { mutableIntStateOf(savedPanelState?.pageNum ?: 1) }

	// The date picker is shown while this flag is true. dateYearPicker and dateMonthPicker hold
	// the picker's initial start and end text, and dateModelType holds which field starts active
	// (0 for start, 1 for end). All of them are filled just before the picker opens, and none is
	// saved with the panel state.
	val datePickerLoading = remember { mutableStateOf(false) }

	// 记住时间模式
	val datePickerModelDate = remember { mutableStateOf("统计1项") }
	val dateYearPicker = remember { mutableStateOf("") }
	val dateMonthPicker = remember { mutableStateOf("") }
	val dateModelType = remember { mutableIntStateOf(0) }

	val configuration = LocalConfiguration.current
	// Height of the footer spacer: a fifth of the screen height, for example 160dp on a screen
	// 800dp tall. The last bill can therefore scroll that far above the bottom edge.
	val filterTagHeight = configuration.screenHeightDp.dp * 0.2f

	// The header receives only a small view built from the params. That view is recomputed when
	// param.value changes by the equality that remember uses for its keys.
	val filterPanelParamView =
		remember(param.value) { param.value.toFilterPanelParamView() }

	// ==================== 监听滚动 ====================
	val isShow by remember {
		// Recomputed on every layout pass, but readers are told only when the boolean flips. It
		// becomes true once the first visible item is past index 0; an offset inside item 0 alone
		// keeps it false.
		derivedStateOf {
			val layoutInfo = listState.layoutInfo
			val visibleItemsInfo = layoutInfo.visibleItemsInfo
			visibleItemsInfo.isNotEmpty() && visibleItemsInfo.first().index > 0
		}
	}

	// The color follows allCostText. A stock total cost that contains a minus sign anywhere, such
	// as "-300元", yields "总结余" and the second color resource; anything else yields "总成本" and the
	// first.
	val totalCostColor = colorResource(
		if (param.value.allCostText(summaryData.value) == "总成本") R.color.color_279F45 else R.color.color_C40000
	)

	// 副作用：当 active 或账本变化时执行：首次激活时确定账本、成员角色并加载第一页
	LaunchedEffect(active, currentBookId) {
		// Runs on the first activation per book only. The flag is set after the reload returns, so
		// if active turns false or the book changes mid-load, the effect is cancelled before
		// setting it and the next activation starts over. The service's book id and the member
		// role are set before the list is requested, so the first rows are drawn with the fetched
		// role.
		if (active && !initialLoaded.value) {
			bookComplexBillService.setCurrentBookId(currentBookId)
			memberRole.value = withContext(Dispatchers.IO) { loadBookMemberRole(currentBookId) }
			reloadFirstPage(param, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage)
			initialLoaded.value = true
		}
	}

	// 离开时保存列表位置与面板状态
	DisposableEffect(currentBookId) {
		// The lambda reads the state values at disposal time. What is saved is the list position
		// and panel state current when the panel leaves composition or the book changes.
		onDispose {
			// The same smoothList instance is stored, not a snapshot of its items. That is why the
			// next panel for this book can show the pages already loaded without any request.
			complexListScrollCache[currentBookId] =
				listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
			complexPanelStateCache[currentBookId] = ComplexPanelStateCache(
				smoothList = smoothList,
				billList = billList.value,
				summaryData = summaryData.value,
				param = param.value,
				condition = condition.value,
				memberRole = memberRole.value,
				initialLoaded = initialLoaded.value,
				lastPage = lastPage.value,
				pageNum = pageNum.intValue,
				selectedList = selectedList.value,
				showMore = showMore.value
			)
		}
	}

	Box(
		modifier = modifier
			.fillMaxSize()
			.background(colorResource(R.color.color_F0F0F0)),
		contentAlignment = Alignment.TopStart
	) {

		// Pull-to-refresh launches refreshFirstPage in the panel scope. The refreshing flag drives
		// the indicator, and loadFirstPage clears it in REFRESH mode both when it finishes and
		// when it drops the call because another load is running.
		Refresher(
			refreshing = refreshing.value,
			onRefresh = {
				scope.launch {
					refreshFirstPage(smoothList, searching, resetSearching, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage)
				}
			},
			modifier = Modifier.fillMaxSize(),
			content = {
				SmoothPagedList(
					dataSource = smoothList,
					requestPage = { page -> requestSmoothPage(param, page) },
					modifier = Modifier.fillMaxSize(),
					state = listState,
					flingBehavior = listFlingBehavior, // 使用限速后的惯性滑动行为
					onPageLoaded = { page, result -> onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, result) },
					headerContent = {
						item {
							// Each person picker writes only its own list and resets pageIndex to
							// 1. The payer and payee pickers exclude each other: choosing payers
							// empties the payees, and the reverse. Each picker is opened with its
							// current list, so confirming an unchanged selection causes no reload.
							CashbookStatisticsComplexFilterPanel(
								param = filterPanelParamView,
								selectedList = selectedList.value,
								onDateRangeClick = { cashbookStatisticsComplexPanelOpenDateRangeSelector(currentBookId, scope, param, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate) },
								onStartDateChange = { cashbookStatisticsComplexPanelOpenDatePickerBothByField(param, datePickerModelDate, dateYearPicker, dateMonthPicker, dateModelType, datePickerLoading, START_DATE_FIELD) },
								onEndDateChange = { cashbookStatisticsComplexPanelOpenDatePickerBothByField(param, datePickerModelDate, dateYearPicker, dateMonthPicker, dateModelType, datePickerLoading, END_DATE_FIELD) },
								onSelectAllClick = { cashbookStatisticsComplexPanelOnSelectAllClick(scope, param, billList, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, lastPage) },
								onGetcarPersonPick = { cashbookStatisticsComplexPanelOpenPersonPicker(scope, currentBookId, smoothList, searching, resetSearching, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate, "选择收车人", "getcar", param.value.getcarPersons, ::loadPersonFilters) { result -> editParams(param, selectedList) { it.getcarPersons = result; it.pageIndex = 1 } } },
								onSalePersonPick = { cashbookStatisticsComplexPanelOpenPersonPicker(scope, currentBookId, smoothList, searching, resetSearching, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate, "选择销售人", "sale", param.value.salePersons, ::loadComplexSalePersons) { result -> editParams(param, selectedList) { it.salePersons = result; it.pageIndex = 1 } } },
								onPayPersonPick = { cashbookStatisticsComplexPanelOpenPersonPicker(scope, currentBookId, smoothList, searching, resetSearching, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate, "选择付款人", "pay", param.value.payPersons, ::loadComplexPayPersons) { result -> editParams(param, selectedList) { it.payPersons = result; it.payeePersons = emptyList(); it.pageIndex = 1 } } },
								onPayeePersonPick = { cashbookStatisticsComplexPanelOpenPersonPicker(scope, currentBookId, smoothList, searching, resetSearching, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate, "选择收款人", "payee", param.value.payeePersons, ::loadComplexPayeePersons) { result -> editParams(param, selectedList) { it.payeePersons = result; it.payPersons = emptyList(); it.pageIndex = 1 } } },
								onFilterClick = { onFilterClick(scope, currentBookId, param, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage, complexCallbackRecords, currentOnNavigate) },
								onRemoveSelectedClick = { index -> cashbookStatisticsComplexPanelOnRemoveSelectedClick(scope, selectedList, param, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage, index) },
								onClearSelectedClick = { cashbookStatisticsComplexPanelOnClearSelectedClick(scope, param, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage) }
							)
						}
					},
					footerContent = { item { Spacer(modifier = Modifier.height(filterTagHeight)) } },
					emptyContent = { if (searching.value) ComplexLoadingState() else ComplexEmptyState() },
				) { _, bill ->
					Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
						// The toggle shares this Box with the bill item and is drawn on top of it.
						// Tapping the item opens vehicle details; tapping the toggle only flips
						// the tick and refreshes the summary.
						Box(modifier = Modifier.fillMaxWidth()) {
							CashbookStatisticsBillItem(
								item = bill,
								status = "全部",
								memberRole = memberRole.value,
								modifier = Modifier.fillMaxWidth(),
								onTap = { openStatisticsVehicleDetails(bill, currentOnNavigate.value) }
							)
							CashbookStatisticsToggle(
								click = bill.click,
								onTap = { cashbookStatisticsComplexPanelOnBillSelectClick(smoothList, scope, billList, param, selectedList, summaryData, bill) }
							)
						}
						HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
					}
				}
			},
		)

		// 回到顶部
		if (isShow && billList.value.isNotEmpty()) {
			// The button appears only once the list has moved past its first item and while bills
			// exist. Tapping it animates back to item 0 in the panel scope.
			Image(
				painter = painterResource(id = R.drawable.totop),
				contentDescription = null,
				modifier = Modifier
					.align(Alignment.BottomEnd)
					.padding(
						end = 16.dp,
						bottom = 80.dp
					)
					.size(45.dp)
					.clip(CircleShape)
					.background(colorResource(R.color.color_FFFFFF))
					.clickable {
						scope.launch {
							listState.animateScrollToItem(0)
						}
					},
				contentScale = ContentScale.Fit
			)
		}

		// The picker exists only while the flag is set and offers years from 1999 through next
		// year. Confirming clears the flag before the dates are compared, and hiding clears it
		// too, so every way out of the picker removes it.
		if (datePickerLoading.value) {
			DatePickerBoth(
				dateTypeConfigList = listOf(
					DatePickerBothDateTypeConfig(datePickerModelDate.value, "yyyy-MM-dd")
				),
				dateType = datePickerModelDate.value,
				startYear = 1999,
				endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
				initialStartDate = dateYearPicker.value,
				initialEndDate = dateMonthPicker.value,
				initialActiveDateField = dateModelType.intValue,
				onConfirm = { result -> cashbookStatisticsComplexPanelOnDatePickerBothConfirm(scope, datePickerLoading, param, selectedList, smoothList, searching, resetSearching, refreshing, pageNum, condition, summaryData, billList, lastPage, result) },
				onHide = {
					datePickerLoading.value = false
				}
			)
		}

	}

}


private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTextA(state: MutableState<String>): String = state.value
private fun readTextB(state: MutableState<String>): String = state.value
private fun readTextC(state: MutableState<String>): String = state.value
private fun readTextD(state: MutableState<String>): String = state.value
private fun readCountA(state: MutableIntState): Int = state.intValue
private fun readCountB(state: MutableIntState): Int = state.intValue

private fun billsOf(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun summaryOf(state: MutableState<StatComplexSummaryData>): StatComplexSummaryData = state.value

private fun conditionOf(state: MutableState<ComplexCondition?>): ComplexCondition? = state.value

private fun paramsOf(state: MutableState<ComplexQueryParams>): ComplexQueryParams = state.value

private fun selectedItemsOf(state: MutableState<List<ComplexSelectedTagItem>>): List<ComplexSelectedTagItem> = state.value

// 列表已滚过第一项，或第一项滚动偏移至少 100 时为 true。
private fun isListScrolled(state: LazyListState): Boolean =
    state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100

/**
 * 把服务层当前的复杂查询参数同步到 Compose 状态，并重新计算胶囊文本。
 */
internal fun syncParams(
    paramsState: MutableState<ComplexQueryParams>,
    selectedItemsState: MutableState<List<ComplexSelectedTagItem>>
): ComplexQueryParams {
    // Reads whatever the service holds now, so a change the service made on its own is picked up
    // as well. The tags are rebuilt from the params just stored, and the same params object is
    // returned.
    val params = bookComplexBillService.getComplexParams()
    paramsState.value = params
    selectedItemsState.value = paramsOf(paramsState).buildSelectedList()
    return paramsOf(paramsState)
}

/**
 * 通过服务层修改复杂查询参数，并把结果同步到 Compose 状态。
 */
private fun updateComplexParams(
    paramsState: MutableState<ComplexQueryParams>,
    selectedItemsState: MutableState<List<ComplexSelectedTagItem>>,
    transform: ComplexQueryParams.() -> Unit
): ComplexQueryParams {
    // The service applies the edit and returns the resulting params; the two Compose states are
    // written only afterwards. If transform throws, both states keep their previous values.
    val params = bookComplexBillService.updateComplexParams(transform)
    paramsState.value = params
    selectedItemsState.value = paramsOf(paramsState).buildSelectedList()
    return paramsOf(paramsState)
}

/**
 * 注册一次性事件监听：先解绑同一 key 的旧监听，每次生成唯一事件名，回调触发后自动解绑。
 */
private fun registerCallback(
    callbackMap: MutableMap<String, Pair<String, String>>,
    panelStateKey: Long,
    spmKey: String,
    prefix: String,
    callback: (Any?) -> Unit
): String {
    // Only one listener per key may wait. Opening the same picker again before the first one
    // answers unregisters the older listener, so an earlier page instance can no longer apply its
    // result.
    val previous = callbackMap[spmKey]
    if (previous != null) {
        EventUtil.off(previous.first, previous.second)
    }

    // The millisecond timestamp makes the event name unique to this registration, for example the
    // filter prefix followed by the current time. A page opened with this name reaches only this
    // listener.
    val eventName = "statistics_complex_${prefix}_${System.currentTimeMillis()}"
    // callbackId starts empty and is then assigned the id that EventUtil.on returns. The listener
    // reads the variable when it fires, so it sees that id and can unregister itself.
    var callbackId = ""
    callbackId = EventUtil.on(eventName) { data ->
        callback(data)

        // 把最新查询参数写回面板状态缓存。
        val currentParams = bookComplexBillService.getComplexParams()
        // The cache entry is rewritten with the service's current params, the tags rebuilt from
        // them, and initialLoaded set to false. A book without an entry gets a default
        // ComplexPanelStateCache with only those three fields filled in.
        val currentCache = complexPanelStateCache[panelStateKey] ?: ComplexPanelStateCache()
        complexPanelStateCache[panelStateKey] = currentCache.copy(
            param = currentParams,
            selectedList = currentParams.buildSelectedList(),
            initialLoaded = false
        )
        
        // The listener is removed after a single delivery. The record is dropped only if it still
        // names this event, so a newer registration under the same key keeps its record.
        EventUtil.off(eventName, callbackId)
        val two = callbackMap[spmKey]
        if (two?.first == eventName) {
            callbackMap.remove(spmKey)
        }
    }
    callbackMap[spmKey] = eventName to callbackId
    return eventName
}

private fun billSelectKey(bill: Bill): Any = bill.complexSelectKey()

// 空回调，忽略全部参数。
private fun ignoredCallback(dummyId: String, dummyValue: Map<*, *>) {}

/**
 * 按查询参数中的全选标记和忽略列表，重新标记每条账单的选中状态。
 */
private fun applyBillSelectedState(
    paramsState: MutableState<ComplexQueryParams>,
    bills: List<Bill>,
    params: ComplexQueryParams = paramsOf(paramsState)
): List<Bill> {
    // The ignore list means opposite things in the two modes. With selectAll true and ignore
    // ["1-5"], bill "1-5" is unticked and every other bill is ticked. With selectAll false and the
    // same list, only "1-5" is ticked. Turning the list into a set keeps each membership check
    // fast on long pages.
    val ignore = params.ignore.toSet()

    return bills.map { bill ->
        val itemKey = bill.complexSelectKey()
        val selected = if (params.selectAll) {
            itemKey !in ignore
        } else {
            itemKey in ignore
        }
        bill.copy(click = selected)
    }
}

/**
 * 单独刷新摘要区。
 *
 * 只重新获取统计数据并更新摘要，不重新查询账单列表。
 */
private suspend fun refreshSummaryOnly(state: MutableState<StatComplexSummaryData>) {
    // The statistics call takes no arguments and runs on IO. Only the summary state is replaced;
    // the list, page number and data source are left alone, so ticking a bill keeps the scroll
    // position.
    val statData = withContext(Dispatchers.IO) {
        bookComplexBillService.getComplexStatisticsData()
    }
    state.value = toComplexSummaryData(statData)
}

/**
 * Loads page one and the summary for the current params and restarts the data source with that
 * page. loading and loadingMore act as a lock shared with other loads. mode decides whether a busy
 * lock is waited for or the call is dropped, whether the refresh indicator is set, and whether the
 * global loading dialog appears.
 */
suspend fun loadFirstPage(
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNumber: MutableIntState,
    queryParams: MutableState<ComplexQueryParams>,
    selectedTags: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summary: MutableState<StatComplexSummaryData>,
    bills: MutableState<List<Bill>>,
    isLastPage: MutableState<Boolean>,
    mode: LoadMode
) {
    // A filter change waits for a load in progress; otherwise that load wins and this call is
    // dropped. A pull-to-refresh still clears its indicator so it does not keep spinning.
    if (mode == LoadMode.DIALOG) {
        // snapshotFlow emits the current value first, and first() resumes on the first false. The
        // while loop checks again after waking, and the check below still returns if another load
        // took the flags in between.
        while (loading.value || loadingMore.value) snapshotFlow { loading.value || loadingMore.value }.first { !it }
    }
    if (loading.value || loadingMore.value) {
        if (mode == LoadMode.REFRESH) refreshing.value = false
        return
    }
    // There is no suspension point between the check above and this write. A second call arriving
    // after this line therefore sees loading as true and backs off or waits.
    loading.value = true
    refreshing.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        // The data source is told that a new first page is coming, and pageIndex is reset to 1 in
        // the service, before the request. The params returned by the edit are kept so the bills
        // are ticked against exactly those values.
        source.beginFirstPage()
        pageNumber.intValue = 1
        val params = updateComplexParams(queryParams, selectedTags) { pageIndex = 1 }
        val result = withContext(Dispatchers.IO) {
            bookComplexBillService.getComplexList(pageNumber.intValue, PAGE_SIZE)
        }
        condition.value = result.condition
        summary.value = toComplexSummaryData(result.data)
        bills.value = applyBillSelectedState(queryParams, result.list, params)
        val billsList = billsOf(bills)
        // The total is at least the number of bills received, so a server total of 0 with 20 bills
        // becomes 20. A page shorter than PAGE_SIZE, such as 12 bills, is marked last for the data
        // source. A server page size of zero or less falls back to PAGE_SIZE.
        val totalCount = result.total.coerceAtLeast(billsOf(bills).size)
        val totalPages = result.totalPage
        val pageSize = result.pageSize.takeIf { it > 0 } ?: PAGE_SIZE
        val lastPage = result.lastPage || billsOf(bills).size < PAGE_SIZE
        source.initialize(
            SmoothPagedListPage(
                items = billsList,
                total = totalCount,
                totalPage = totalPages,
                pageSize = pageSize,
                lastPage = lastPage
            )
        )
        // isLastPage keeps the server's flag as returned; the data source has already received the
        // combined flag above. syncParams then re-reads the service params so the state and tags
        // reflect the service after the request.
        isLastPage.value = result.lastPage
        syncParams(queryParams, selectedTags)
    } catch (e: Exception) {
        // Any failure empties the list, the data source and the summary. The screen then shows the
        // empty state rather than bills and totals from the previous query.
        bills.value = emptyList()
        source.restoreCached(emptyList())
        summary.value = StatComplexSummaryData()
        isLastPage.value = false
    } finally {
        // Runs on both success and failure. The dialog is hidden only in the mode that showed it,
        // and all three flags are released so the next load can take the lock.
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}

suspend fun requestSmoothPage(
    queryParams: MutableState<ComplexQueryParams>,
    targetPage: Int
): SmoothPagedListPage<Bill> {
    // Page loader handed to SmoothPagedList. The page is fetched on IO and its bills are ticked
    // from the current params. The total is raised to cover everything up to this page: page 3
    // with 7 bills and a server total of 0 gives (3 - 1) * 20 + 7 = 47. Fewer than PAGE_SIZE bills
    // marks the page as last. Exceptions are not caught here.
    val result = withContext(Dispatchers.IO) {
        bookComplexBillService.getComplexList(targetPage, PAGE_SIZE)
    }
    val itemsWithSelection = applyBillSelectedState(queryParams, result.list)
    val totalCount = result.total.coerceAtLeast(((targetPage - 1) * PAGE_SIZE) + itemsWithSelection.size)
    val totalPages = result.totalPage
    val pageSize = result.pageSize.takeIf { it > 0 } ?: PAGE_SIZE
    val lastPage = result.lastPage || itemsWithSelection.size < PAGE_SIZE
    return SmoothPagedListPage(
        items = itemsWithSelection,
        total = totalCount,
        totalPage = totalPages,
        pageSize = pageSize,
        lastPage = lastPage
    )
}

fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    bills: MutableState<List<Bill>>,
    pageNumber: MutableIntState,
    isLastPage: MutableState<Boolean>,
    targetPage: Int,
    page: SmoothPagedListPage<Bill>
) {
    // billList is replaced with everything the data source holds, not just the new page. maxOf
    // keeps the page number from going back when an earlier page finishes after a later one; page
    // 4 followed by page 3 leaves 4.
    bills.value = source.loadedItems()
    pageNumber.intValue = maxOf(pageNumber.intValue, targetPage)
    isLastPage.value = page.lastPage
}

/**
 * Adapts a plain lambda that takes the params to the receiver form that updateComplexParams
 * expects, so call sites can write it.field = value.
 */
private fun editParams(
    paramsState: MutableState<ComplexQueryParams>,
    selectedItemsState: MutableState<List<ComplexSelectedTagItem>>,
    block: (ComplexQueryParams) -> Unit
): ComplexQueryParams = updateComplexParams(paramsState, selectedItemsState) { block(this) }

/**
 * Fetches the options with prefetch on IO under the loading dialog and registers a one-shot
 * listener under callbackId. It then navigates to the multi-contact page with the options, the
 * current selection as maps, the event name and the book id. The listener is registered only after
 * the options arrive, so a failed fetch just hides the dialog, opens nothing and leaves no
 * listener behind.
 */
private fun cashbookStatisticsComplexPanelOpenPersonPicker(
    scope: CoroutineScope,
    cacheBookId: Long,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    title: String,
    callbackId: String,
    currentList: List<PersonFilterRef>,
    prefetch: suspend () -> List<PersonFilterRef>,
    onConfirm: (List<PersonFilterRef>) -> Unit
) {
    scope.launch {
        Uni.showLoading()
        try {
            val options = withContext(Dispatchers.IO) {
                prefetch()
            }
            // The picker page reports its selection back through this callback.
            val registeredCallbackId = registerCallback(callbacks, cacheBookId, callbackId, callbackId) { data ->
                val selected = data.toPersonFilterRefList()
                // currentList is the selection at the moment the picker opened. An equal answer,
                // such as the user confirming without changes, skips both the param edit and the
                // reload.
                if (selected != currentList) {
                    onConfirm(selected)
                    scope.launch {
                        loadFirstPage(source, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
                    }
                }
            }
            // The dialog covered only the option fetch, so it is hidden before the picker page is
            // opened.
            Uni.hideLoading()
            latestOnNavigate.value(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to options.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to registeredCallbackId,
                    "callbackId" to registeredCallbackId,
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            Uni.hideLoading()
        }
    }
}

fun cashbookStatisticsComplexPanelOpenDateRangeSelector(
    cacheBookId: Long,
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Opens the date range page with the current range as nested maps. Unlike the person and
    // filter pickers, there is no fetch and no loading dialog first. The answer may be a
    // ComplexDateRange, a map or a JSON string; toComplexDateRange converts each form, using the
    // current range as the fallback.
    Uni.hideKeyboard()
    val registeredCallbackId = registerCallback(callbacks, cacheBookId, "date_range", "date_range") { data ->
        val nextRange = data.toComplexDateRange(param.value.dateRange)
        // Only a range that differs from the current one edits the params and reloads. An
        // unreadable answer falls back to the current range and so changes nothing.
        if (nextRange != param.value.dateRange) {
            editParams(param, selectedList) { old ->
                old.dateRange = nextRange
                old.pageIndex = 1
            }
            scope.launch {
                loadFirstPage(source, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
            }
        }
    }

    latestOnNavigate.value(
        "pages/book/statistics/statistics/components/complex/components/date",
        mapOf(
            "dateRange" to param.value.dateRange.toMapValue(),
            "event" to registeredCallbackId,
            "callbackId" to registeredCallbackId,
            "bookId" to cacheBookId
        )
    )
}

private fun cashbookStatisticsComplexPanelOpenDatePickerBothByField(
    param: MutableState<ComplexQueryParams>,
    rangeText: MutableState<String>,
    startText: MutableState<String>,
    endText: MutableState<String>,
    pickerMode: androidx.compose.runtime.MutableIntState,
    showPicker: MutableState<Boolean>,
    field: Int
) {
    // Fills the picker's initial texts from the params just before it is shown. Blank or malformed
    // dates fall back to today in ISO form. The range text reuses complexRangeText, giving "统计2项"
    // when two of the three range items count.
    val day = param.value.complexRangeText()
    val currentDateText = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    rangeText.value = day
    startText.value = resolveComplexDateTextForPicker(param.value.startDate, isEndDate = false, fallbackDateText = currentDateText)
    endText.value = resolveComplexDateTextForPicker(param.value.endDate, isEndDate = true, fallbackDateText = currentDateText)
    // Only field 1 opens on the end date; START_DATE_FIELD and any unexpected value open on the
    // start date.
    pickerMode.intValue = if (field == 1) 1 else 0
    Uni.hideKeyboard()
    showPicker.value = true
}

fun cashbookStatisticsComplexPanelOnDatePickerBothConfirm(
    scope: CoroutineScope,
    showPicker: MutableState<Boolean>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    data: DatePickerBothResult
) {
    // The picker is hidden first, so it closes even when the dates are unchanged. An unchanged
    // start and end pair returns without editing params or reloading.
    showPicker.value = false
    if (param.value.startDate == data.startDate && param.value.endDate == data.endDate) {
        return
    }
    editParams(param, selectedList) { old ->
        old.startDate = data.startDate
        old.endDate = data.endDate
        old.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(source, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

private fun onFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // The keyboard is hidden, then the filter options and the heche person list are fetched one
    // after the other on IO under the loading dialog. Any failure hides the dialog and opens
    // nothing. The listener is registered only after both fetches succeed.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            val sourceData = withContext(Dispatchers.IO) { loadDelFilters() }

            val hechePersons = withContext(Dispatchers.IO) { loadHechePersonList() }

            // 注册筛选回调
            val callbackId = registerCallback(callbacks, cacheBookId, "filter", "filter") { res ->
                (res.asMap() ?: emptyMap()).let { resMap ->
                    val oldValue = param.value.copy()
                    // A missing or unreadable answer becomes an empty map, which clears every
                    // group here: lists become empty, saletype becomes "" and the brand becomes
                    // empty. The copy taken just above keeps the values from before this edit for
                    // the comparison that follows.
                    val newValue = editParams(param, selectedList) {
                        it.filters = resMap["filters"].asStringList()
                        it.getcarChannels = resMap["getcarChannels"].asStringList()
                        it.carLabels = resMap["carLabels"].asStringList()
                        it.carports = resMap["carports"].asStringList()
                        it.payAccounts = resMap["payAccounts"].asStringList()
                        it.customerSources = resMap["customerSources"].asStringList()
                        it.saletype = resMap["saletype"].asString()
                        it.loan = resMap["loan"].asStringList()
                        it.churus = resMap["churus"].asStringList()
                        it.reports = resMap["reports"].asStringList()
                        it.items = resMap["items"].asStringList()
                        it.links = resMap["links"].toLinkBookFilterRefList()
                        it.kaipiaos = resMap["kaipiaos"].asStringList()
                        it.hechePersons = resMap["hechePersons"].toPersonFilterRefList()
                        val rawBrand = resMap["brand"].toBrandFilterInfo()
                        // A brand without a carBrandId is stored as an empty BrandFilterInfo.
                        // buildSelectedList then shows no brand tag for it.
                        it.brandInfo = rawBrand?.takeIf { entry ->
                            entry.carBrandId.isNotBlank()
                        } ?: BrandFilterInfo()
                        it.pageIndex = 1
                    }
                    // 参数有变化时才重新加载
                    val hasChanged = newValue != oldValue
                    // Unchanged filters, such as confirming the page as it was opened, skip the
                    // reload. A change reloads through reloadFirstPageFromFilter rather than
                    // calling loadFirstPage directly.
                    if (hasChanged) {
                        scope.launch {
                            reloadFirstPageFromFilter(smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage)
                        }
                    }
                }
            }

            // The keys ending in List2 carry the options fetched above. The keys ending in List
            // carry lists from the last query's condition. The plain keys carry the current
            // selections from the params.
            val currentParam = param.value
            val currentCondition = condition.value

            Uni.hideLoading()
            latestOnNavigate.value(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to sourceData["carport"].asStringList(),
                    "carLabelList2" to sourceData["carLabel"].asStringList(),
                    "payAccountList2" to sourceData["payAccounts"].asStringList(),
                    "customerSourcesList2" to sourceData["customerSource"].asStringList(),
                    "getcarChannelList2" to sourceData["getcarChannel"].asStringList(),
                    "carportList" to currentCondition.carport,
                    "filterList" to currentCondition.filter,
                    "getcarChannelList" to currentCondition.getcarChannel,
                    "carLabelList" to currentCondition.carLabel,
                    "loanList" to currentCondition.loan,
                    "carports" to currentParam.carports,
                    "filters" to currentParam.filters,
                    "getcarChannels" to currentParam.getcarChannels,
                    "customerSources" to currentParam.customerSources,
                    "carLabels" to currentParam.carLabels,
                    "links" to currentParam.links.map { it.toMapValue() },
                    "kaipiaos" to currentParam.kaipiaos,
                    "hechePersons" to currentParam.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersons.map { it.toMapValue() },
                    "payAccounts" to currentParam.payAccounts,
                    "saletype" to currentParam.saletype,
                    "churus" to currentParam.churus,
                    "reports" to currentParam.reports,
                    "loan" to currentParam.loan,
                    "brand" to currentParam.brandInfo.toMapValue(),
                    "items" to currentParam.items,
                    "showItems" to "complex",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "carType" to billList.value.resolveCarType(),
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // 出错时关闭加载框
            Uni.hideLoading()
        }
    }
}

private fun cashbookStatisticsComplexPanelOnSelectAllClick(
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    billList: MutableState<List<Bill>>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    lastPage: MutableState<Boolean>
) {
    // Inverts the ticks on the loaded bills and rewrites the ignore list for the new mode, then
    // reloads page one. Coming from select-all mode, with bill A ticked and B unticked, the result
    // is A unticked, B ticked and ignore [key of B], which now means selected. Coming from normal
    // mode, every bill is ticked and ignore ends up empty.
    val allSelected = param.value.selectAll
    val targetSelectAll = !allSelected
    val ignore = ArrayList<String>()
    billList.value.map { bill ->
        val key = bill.complexSelectKey()
        val nextClick = if (allSelected) !bill.click else true
        if (allSelected) {
            if (nextClick) ignore.add(key)
        } else {
            if (!nextClick) ignore.add(key)
        }
        bill.copy(click = nextClick)
    }.also { updated ->
        billList.value = updated
    }

    editParams(param, selectedList) {
        it.selectAll = targetSelectAll
        it.ignore = ignore
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

private fun cashbookStatisticsComplexPanelOnBillSelectClick(
    smoothList: SmoothPagedListDataSource<Bill>,
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    summaryData: MutableState<StatComplexSummaryData>,
    bill: Bill
) {
    // The bill is matched by identity or by key, because the row may hold an older copy than
    // billList after earlier ticks replaced the list entries. A bill that is not found returns
    // without any change.
    val index = billList.value.indexOfFirst {
        it === bill || it.complexSelectKey() == bill.complexSelectKey()
    }
    if (index < 0 || index >= billList.value.size) return
    val target = billList.value[index]
    val nextClick = !target.click
    billList.value.mapIndexed { itemIndex, item ->
        if (itemIndex == index) item.copy(click = nextClick) else item
    }.also { updated ->
        billList.value = updated
    }
    // The toggled list is pushed into the data source by key, so the row drawn from smoothList
    // shows the new tick.
    smoothList.synchronizeLoadedItems(billList.value) {
        it.complexSelectKey()
    }

    // target is the bill as it was before the toggle, so target.click is the old tick. In
    // select-all mode, for example, a ticked bill that is not in ignore is being unticked, so its
    // key is added; ticking it again later removes the key.
    val key = target.complexSelectKey()
    val ignoreList = param.value.ignore.toMutableList()
    val currentlyIgnored = ignoreList.contains(key)
    // In select-all mode the ignore list holds deselected bills; otherwise it holds the selected ones.
    if (param.value.selectAll) {
        if (target.click && !currentlyIgnored) ignoreList.add(key)
        if (!target.click && currentlyIgnored) ignoreList.remove(key)
    } else {
        if (!target.click && !currentlyIgnored) ignoreList.add(key)
        if (target.click && currentlyIgnored) ignoreList.remove(key)
    }
    // Only the ignore list changes here. pageIndex is not reset and bills are not reloaded; only
    // the summary is fetched again for the new selection.
    editParams(param, selectedList) {
        it.ignore = ignoreList
    }
    scope.launch {
        refreshSummaryOnly(summaryData)
    }
}

private fun cashbookStatisticsComplexPanelOnRemoveSelectedClick(
    scope: CoroutineScope,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    param: MutableState<ComplexQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An index past the end of the tag list returns quietly. A tag type that matches no branch
    // clears nothing, but still resets pageIndex and reloads. One branch clears saletype and loan
    // together.
    val item = selectedList.value.getOrNull(index) ?: return
    // Clears the filter group that the removed tag stands for
    editParams(param, selectedList) { updated ->
        when (item.type) {
            "\u51fa\u5165\u5e93\u7533\u8bf7" -> updated.churus = emptyList()
            "\u603b\u89c8\u5173\u8054\u8d26\u672c" -> updated.links = emptyList()
            "\u7b5b\u9009" -> updated.filters = emptyList()
            "\u4ed8\u6b3e\u4eba" -> updated.payPersons = emptyList()
            "\u5408\u8f66\u4eba" -> updated.hechePersons = emptyList()
            "\u6536\u6b3e\u4eba" -> updated.payeePersons = emptyList()
            "\u6536\u8f66\u4eba" -> updated.getcarPersons = emptyList()
            "\u9500\u552e\u4eba" -> updated.salePersons = emptyList()
            "\u5ba2\u6237\u6765\u6e90" -> updated.customerSources = emptyList()
            "\u5f00\u7968\u8fc7\u6237" -> updated.kaipiaos = emptyList()
            "\u6536\u652f\u8d26\u6237" -> updated.payAccounts = emptyList()
            "\u6536\u652f\u9879\u76ee" -> updated.items = emptyList()
            "\u6536\u8f66\u6e20\u9053" -> updated.getcarChannels = emptyList()
            "\u68c0\u6d4b\u62a5\u544a" -> updated.reports = emptyList()
            "\u8f66\u5e93\u4f4d\u7f6e" -> updated.carports = emptyList()
            "\u8f66\u8f86\u54c1\u724c" -> updated.brandInfo = BrandFilterInfo()
            "\u8f66\u8f86\u6807\u7b7e" -> updated.carLabels = emptyList()
            "\u9500\u552e\u65b9\u5f0f" -> {
                updated.saletype = ""
                updated.loan = emptyList()
            }
        }
        updated.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

private fun cashbookStatisticsComplexPanelOnClearSelectedClick(
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // Empties every person group, every list group, the sale type with its loans, and the brand.
    // The block does not touch startDate, endDate, dateRange, selectAll or ignore, so the date
    // window and the ticks survive clearing the tags.
    editParams(param, selectedList) { updated ->
        updated.brandInfo = BrandFilterInfo()
        updated.saletype = ""
        updated.loan = emptyList()
        updated.kaipiaos = emptyList()
        updated.churus = emptyList()
        updated.getcarPersons = emptyList()
        updated.salePersons = emptyList()
        updated.items = emptyList()
        updated.hechePersons = emptyList()
        updated.carports = emptyList()
        updated.payeePersons = emptyList()
        updated.payPersons = emptyList()
        updated.filters = emptyList()
        updated.getcarChannels = emptyList()
        updated.carLabels = emptyList()
        updated.customerSources = emptyList()
        updated.payAccounts = emptyList()
        updated.links = emptyList()
        updated.reports = emptyList()
        updated.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, selectedList, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
    }
}

/**
 * Shown as the empty-list content while searching is true, which is while a first-page load holds
 * the loading flag.
 */
@Composable
private fun ComplexLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(100.dp))
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier.size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds
        )
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Shown as the empty-list content when no load holds the searching flag and the data source has no
 * bills.
 */
@Composable
private fun ComplexEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(55.dp))
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier.size(150.dp, 75.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Each section is read through asMap. A section that is missing, is not a map, or is a string that
 * is not a JSON object falls back to the defaults of its data class.
 */
private fun toComplexSummaryData(source: Map<String, Any?>): StatComplexSummaryData {
    return StatComplexSummaryData(
        complex = toComplexTopSummaryData(source["complex"].asMap()),
        all = toVehicleSummaryData(source["all"].asMap()),
        sold = toVehicleSummaryData(source["sold"].asMap()),
        stock = toVehicleSummaryData(source["stock"].asMap()),
        daily = toDailySummaryData(source["daily"].asMap())
    )
}

// A missing map falls back to the data class defaults.
private fun toComplexTopSummaryData(source: Map<String, Any?>?): StatComplexTopSummaryData {
    if (source == null) {
        return StatComplexTopSummaryData()
    }
    // Missing or unsupported values get defaults with a unit, such as "0元", "0辆" or "0笔". Numbers
    // and booleans are turned into their string form by asString.
    return StatComplexTopSummaryData(
        complexProfit = source["complexProfit"].asString("0元"),
        carProfit = source["carProfit"].asString("0元"),
        dailyProfit = source["dailyProfit"].asString("0元"),
        complexCost = source["complexCost"].asString("0元"),
        carCost = source["carCost"].asString("0元"),
        dailyCost = source["dailyCost"].asString("0元"),
        complexSold = source["complexSold"].asString("0元"),
        carSold = source["carSold"].asString("0元"),
        dailySold = source["dailySold"].asString("0元"),
        soldCounts = source["soldCounts"].asString("0辆"),
        stockCounts = source["stockCounts"].asString("0辆"),
        dailyCount = source["dailyCount"].asString("0笔")
    )
}

private fun toVehicleSummaryData(source: Map<String, Any?>?): StatVehicleSummaryData {
    if (source == null) {
        return StatVehicleSummaryData()
    }
    // Most text fields default to a zero with its unit, but remainEarnings and paidServiceCharge
    // default to an empty string. Nested lists skip entries that are not maps, so a list of plain
    // strings yields an empty list.
    return StatVehicleSummaryData(
        earnings = source["earnings"].asString("0元"),
        remainEarnings = source["remainEarnings"].asString(),
        myProfit = source["myProfit"].asString("0元"),
        myProfitPer = source["myProfitPer"].asString("0.00%"),
        profitPer = source["profitPer"].asString("0.00%"),
        saleCars = source["saleCars"].asString("0辆"),
        salePerPrice = source["salePerPrice"].asString("0元/辆"),
        perEarnings = source["perEarnings"].asString("0元/辆"),
        payPersonCost = source["payPersonCost"].asString("0元"),
        payPersonCosts = source["payPersonCosts"]
            .asMapList()
            .map { it.toAmountItem() },
        payeePersonSale = source["payeePersonSale"].asString("0元"),
        payeePersonSales = source["payeePersonSales"]
            .asMapList()
            .map { it.toAmountItem() },
        paidCost = source["paidCost"].asString("0元"),
        surplusCost = source["surplusCost"].asString("0元"),
        paidSale = source["paidSale"].asString("0元"),
        paidServiceCharge = source["paidServiceCharge"].asString(),
        surplusSale = source["surplusSale"].asString("0元"),
        allSale = source["allSale"].asString("0元"),
        allCost = source["allCost"].asString("0元"),
        allCostHeche = source["allCostHeche"].asString("0元"),
        perCost = source["perCost"].asString("0元/辆"),
        stockPerDay = source["stockPerDay"].asString("0天"),
        stockCars = source["stockCars"].asString("0辆"),
        stockPerPrice = source["stockPerPrice"].asString("0元/辆"),
        stockShortestDay = source["stockShortestDay"].asString("0天"),
        stockLongestDay = source["stockLongestDay"].asString("0天"),
        allEarnings = source["allEarnings"].asString("0元"),
        allCars = source["allCars"].asString("0辆"),
        biggerStockCars = source["biggerStockCars"].asString("0辆"),
        biggerStockCost = source["biggerStockCost"].asString("0元"),
        stockRate = source["stockRate"].asString("0%/月"),
        moneyRate = source["moneyRate"].asString("0%/月"),
        list = source["list"]
            .asMapList()
            .map { it.toLineItem() },
        list2 = source["list2"]
            .asMapList()
            .map { it.toLineItem() },
        heches = source["heches"]
            .asMapList()
            .map { it.toHecheItem() }
    )
}

private fun toDailySummaryData(source: Map<String, Any?>?): StatDailySummaryData {
    if (source == null) {
        return StatDailySummaryData()
    }
    // allProfitVal is the only numeric field and is read with asDouble. "12.5" and 12.5 both give
    // 12.5, and anything unreadable gives 0.0.
    return StatDailySummaryData(
        count = source["count"].asString("0笔"),
        allSale = source["allSale"].asString("0元"),
        allCost = source["allCost"].asString("0元"),
        allProfit = source["allProfit"].asString("0元"),
        allProfitVal = source["allProfitVal"].asDouble(),
        costItems = source["costItems"].asString("0项"),
        costCount = source["costCount"].asString("0笔"),
        saleItems = source["saleItems"].asString("0项"),
        saleCount = source["saleCount"].asString("0笔"),
        refundCost = source["refundCost"].asString("0元"),
        refundCostCount = source["refundCostCount"].asString("0笔"),
        refundSale = source["refundSale"].asString("0元"),
        refundSaleCount = source["refundSaleCount"].asString("0笔"),
        list = source["list"]
            .asMapList()
            .map { it.toDailyLineItem() },
        list2 = source["list2"]
            .asMapList()
            .map { it.toDailyLineItem() }
    )
}

// Top-level helpers for the complex statistics page. They turn raw maps and bills into
// statistics items, filter and selection labels, date text for the picker, and daily
// item and approval data.
private fun Map<String, Any?>.toAmountItem(): StatStatisticsAmountItem {
    // A userId of "42" or 42 gives 42, and a missing one gives 0. resolvePersonAmountName keeps
    // the item's own name when the id is 0.
    return StatStatisticsAmountItem(
        userId = this["userId"].asLong(),
        name = this["name"].asString(),
        value = this["value"].asString()
    )
}

private fun Map<String, Any?>.toLineItem(): StatStatisticsLineItem {
    return StatStatisticsLineItem(
        name = this["name"].asString(),
        value = this["value"].asString(),
        paid = this["paid"].asString(),
        refund = this["refund"].asString(),
        unpaid = this["unpaid"].asString(),
        serviceCharge = this["serviceCharge"].asString()
    )
}

private fun Map<String, Any?>.toDailyLineItem(): StatStatisticsDailyLineItem {
    return StatStatisticsDailyLineItem(
        name = this["name"].asString(),
        money = this["money"].asString(),
        per = this["per"].asString(),
        count = this["count"].asString()
    )
}

private fun Map<String, Any?>.toHecheItem(): StatStatisticsHecheItem {
    // The two show flags go through asBoolean, so true, 1 and "yes" all turn them on, while a
    // missing flag turns them off.
    return StatStatisticsHecheItem(
        portrait = this["portrait"].asString(),
        nickname = this["nickname"].asString(),
        userId = this["userId"].asLong(),
        count = this["count"].asString(),
        stockPerDay = this["stockPerDay"].asString(),
        allMoney = this["allMoney"].asString(),
        showAllProfit = this["showAllProfit"].asBoolean(),
        allProfitName = this["allProfitName"].asString(),
        allProfit = this["allProfit"].asString(),
        showProfit = this["showProfit"].asBoolean(),
        profitName = this["profitName"].asString(),
        profit = this["profit"].asString()
    )
}

private fun ComplexQueryParams.toFilterPanelParamView(): ComplexFilterPanelParamView {
    // Only the range text, the two dates and selectAll reach the header, so the header changes
    // only when one of these changes in the params.
    return ComplexFilterPanelParamView(
        rangeText = this.complexRangeText(),
        startDate = this.startDate,
        endDate = this.endDate,
        selectAll = this.selectAll
    )
}

private fun ComplexQueryParams.complexRangeText(): String {
    // Counts how many of stock, sold and daily have calc equal to true; two of the three give
    // "统计2项", and none gives "统计0项".
    val selectedCount = listOf(
        dateRange.stock.calc,
        dateRange.sold.calc,
        dateRange.daily.calc
    ).count { it == true }
    return "统计${selectedCount}项"
}

private fun resolveComplexDateTextForPicker(sourceDateText: String, isEndDate: Boolean, fallbackDateText: String): String {
    // When normalizing yields "" because the text is blank or malformed, the fallback is used
    // instead; both callers pass today's date.
    val resolved = normalizeComplexDateTextForPicker(sourceDateText, isEndDate)
    return resolved.ifBlank { fallbackDateText }
}

// Accepts "yyyy-MM[-dd]" or "yyyy/MM[/dd]"; a missing day becomes the last day of the month
// for an end date and the first day otherwise.
private fun normalizeComplexDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    // Month 13 is clamped to 12, and day 40 in a 30-day month becomes 30. With no day given, month
    // 2 of a leap year gives day 29 for an end date and day 1 otherwise. Text containing "----", a
    // single part, or a year or month that is not numeric all yield "". The result is zero-padded.
    val normalized = sourceDateText.trim()
    if (normalized.isBlank() || normalized.contains("----")) {
        return ""
    }
    val parts = normalized.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts[0].toIntOrNull() ?: return ""
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    return "%04d-%02d-%02d".format(year, month, day)
}

/**
 * Builds one tag per non-empty group, in a fixed order, using names for person and book refs.
 * Items keep all but their first two characters, so "ABcd" shows as "cd". Sale type and loans
 * share one tag. The brand tag joins brand and series with a space and trims the result, so an
 * empty series leaves only the brand.
 */
private fun ComplexQueryParams.buildSelectedList(): List<ComplexSelectedTagItem> {
    val list = mutableListOf<ComplexSelectedTagItem>()
    if (this.getcarPersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收车人", this.getcarPersons.map { it.name }))
    }
    if (this.salePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("销售人", this.salePersons.map { it.name }))
    }
    if (this.payPersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("付款人", this.payPersons.map { it.name }))
    }
    if (this.payeePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收款人", this.payeePersons.map { it.name }))
    }
    if (this.filters.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("筛选", this.filters))
    }
    if (this.getcarChannels.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收车渠道", this.getcarChannels))
    }
    if (this.carLabels.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("车辆标签", this.carLabels))
    }
    if (this.carports.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("车库位置", this.carports))
    }
    if (this.payAccounts.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收支账户", this.payAccounts))
    }
    if (this.customerSources.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("客户来源", this.customerSources))
    }
    if (this.churus.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("出入库申请", this.churus))
    }
    if (this.reports.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("检测报告", this.reports))
    }
    if (this.items.isNotEmpty()) {
        // Drop the two-character prefix, keeping the whole text when nothing else is left
        list.add(ComplexSelectedTagItem("收支项目", this.items.map { it.drop(2).ifBlank { it } }))
    }
    if (this.links.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("总览关联账本", this.links.map { it.name }))
    }
    if (this.kaipiaos.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("开票过户", this.kaipiaos))
    }
    if (this.hechePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("合车人", this.hechePersons.map { it.name }))
    }
    if (this.saletype.isNotBlank()) {
        list.add(ComplexSelectedTagItem("销售方式", listOf(this.saletype) + this.loan))
    }
    if (this.brandInfo.carBrandId.isNotBlank()) {
        list.add(ComplexSelectedTagItem("车辆品牌", listOf("${this.brandInfo.brand} ${this.brandInfo.series}".trim())))
    }
    return list
}

/**
 * These labels flip on a minus sign anywhere in the stock figure; "-1200元", for example, picks the
 * balance wording over the cost wording.
 */
private fun ComplexQueryParams.allCostText(summaryData: StatComplexSummaryData): String {
    return if (summaryData.stock.allCost.contains("-")) {
        "总结余"
    } else {
        "总成本"
    }
}

private fun ComplexQueryParams.noHecheCostText(summaryData: StatComplexSummaryData): String {
    return if (summaryData.stock.allCostHeche.contains("-")) {
        "不含合车人结余"
    } else {
        "不含临时合车人总成本"
    }
}

private fun ComplexQueryParams.perCostText(summaryData: StatComplexSummaryData): String {
    return if (summaryData.stock.stockPerPrice.contains("-")) {
        "平均结余"
    } else {
        "平均库存"
    }
}

/**
 * Payers take precedence, so with both payers and payees set, the payer wording is returned.
 */
private fun ComplexQueryParams.lineNoDataText(): String {
    return when {
        this.payPersons.isNotEmpty() -> "暂无付款项目"
        this.payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

/**
 * A userId of 0 keeps the item's own name. Otherwise the name of the selected person with the same
 * id is used, falling back to the item's name when no one matches.
 */
private fun StatStatisticsAmountItem.resolvePersonAmountName(selectedList: List<PersonFilterRef>): String {
    if (userId == 0L) return name
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

/**
 * Key shared by ticking, the ignore list and the data source's item identity; billType 2 with
 * billId 88 gives "2-88".
 */
private fun Bill.complexSelectKey(): String = "$billType-$billId"

/**
 * Map keys are converted with toString, so a key of 1 becomes "1". A string that is not a JSON
 * object gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            this@asMap.forEach { (key, value) -> put(key.toString(), value) }
        }

        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

/**
 * A null map gives a default ApprovalInfo. recheck accepts booleans, numbers and strings such as
 * "yes".
 */
private fun Map<String, Any?>?.toApprovalInfo(): ApprovalInfo {
    if (this == null) return ApprovalInfo()
    return ApprovalInfo(
        status = this["status"].asString(),
        recheck = this["recheck"].asBoolean()
    )
}

private fun String.stripMinus(): String = replace("-", "")

/**
 * Entries that are not maps are skipped instead of failing the whole list. A string that is not a
 * JSON array gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asMap()?.let(::add)
            }
        }
        is String -> {
            runCatching {
                JSONArray(this).toListValue().mapNotNull { it.asMap() }
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * The name falls back to realname and the userId to id. An entry whose name is blank and whose
 * userId is 0 is dropped, while {"id": "7"} is kept with userId 7 and an empty name.
 */
private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return asMapList().mapNotNull { item ->
        PersonFilterRef(
            name = item["name"].asString(item["realname"].asString()),
            userId = item["userId"].asLong(item["id"].asLong())
        ).takeIf { it.name.isNotBlank() || it.userId != 0L }
    }
}

/**
 * bookId falls back to id and the name to bookName. An entry with neither a usable name nor a
 * non-zero id is dropped.
 */
private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return asMapList().mapNotNull { item ->
        LinkBookFilterRef(
            bookId = item["bookId"].asLong(item["id"].asLong()),
            name = item["name"].asString(item["bookName"].asString())
        ).takeIf { it.name.isNotBlank() || it.bookId != 0L }
    }
}

/**
 * Returns null only when the value cannot be read as a map. Each id and the series also accept an
 * alternate key, such as brandId when carBrandId is missing.
 */
private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    val item = asMap() ?: return null
    return BrandFilterInfo(
        brand = item["brand"].asString(),
        carBrandId = item["carBrandId"].asString(item["brandId"].asString()),
        series = item["series"].asString(item["carSeries"].asString()),
        carSeriesId = item["carSeriesId"].asString(item["seriesId"].asString())
    )
}

/**
 * A typed range is rebuilt from copies of its three items, so later edits to the returned value do
 * not reach the caller's item objects.
 */
private fun Any?.toComplexDateRange(defaultValue: ComplexDateRange): ComplexDateRange {
    return when (this) {
        is ComplexDateRange -> {
            ComplexDateRange(
                stock = stock.copy(),
                sold = sold.copy(),
                daily = daily.copy()
            )
        }
        else -> {
            // Accepts either the range itself or a wrapper holding it under "dateRange".
            val item = asMap()?.let { map ->
                map["dateRange"].asMap() ?: map
            } ?: return defaultValue
            // Each item falls back to its own part of the current range, so an answer that carries
            // only "sold" leaves stock and daily as they were.
            ComplexDateRange(
                stock = item["stock"].toComplexDateRangeItem(defaultValue.stock),
                sold = item["sold"].toComplexDateRangeItem(defaultValue.sold),
                daily = item["daily"].toComplexDateRangeItem(defaultValue.daily)
            )
        }
    }
}

private fun Any?.toComplexDateRangeItem(defaultValue: ComplexDateRangeItem): ComplexDateRangeItem {
    return when (this) {
        is ComplexDateRangeItem -> copy()
        else -> {
            // Inside an item, a missing type or calc keeps the current value; {"calc": "1"} keeps
            // the type and sets calc to true.
            val item = asMap() ?: return defaultValue
            ComplexDateRangeItem(
                type = item["type"].asInt(defaultValue.type),
                calc = item["calc"].asBoolean(defaultValue.calc)
            )
        }
    }
}

/**
 * The map forms below use the same key names that the converters above read first. A value sent to
 * a page and returned unchanged therefore converts back with the same fields.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf("name" to name, "userId" to userId)
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf("bookId" to bookId, "name" to name)
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

private fun ComplexDateRange.toMapValue(): Map<String, Any?> {
    return mapOf(
        "stock" to stock.toMapValue(),
        "sold" to sold.toMapValue(),
        "daily" to daily.toMapValue()
    )
}

private fun ComplexDateRangeItem.toMapValue(): Map<String, Any?> {
    return mapOf("type" to type, "calc" to calc)
}

/**
 * Bills are checked one at a time, carType first and then carSystem, so the first bill's carSystem
 * wins over the second bill's carType. An empty list, or no bill with either field set, gives "".
 */
private fun List<Bill>.resolveCarType(): String {
    return firstNotNullOfOrNull { it.carType.takeIf { item -> !item.isNullOrBlank() } ?: it.carSystem.takeIf { item -> !item.isNullOrBlank() } }.orEmpty()
}

/**
 * Only strings, numbers and booleans convert. Null, maps and lists give the default, so 12 gives
 * "12" and null with the default "0元" gives "0元".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 7.9 gives 7. A string that is not a whole number, such as "7.9" or "",
 * gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but for Int; a Long outside the Int range wraps as toInt does.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Strings are trimmed and lower-cased, so " YES " is true while "0" and "no" are false. Numbers
 * are truncated first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this.trim().lowercase() in listOf("1", "true", "yes")
        else -> defaultValue
    }
}

/**
 * Blank entries are dropped. A string that parses as a JSON array yields its non-blank items, so
 * ["a",""] gives [a]. Any other non-blank string becomes a one-element list of itself.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it.asString().takeIf { item -> item.isNotBlank() } }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asString().takeIf { item -> item.isNotBlank() }?.let(::add)
            }
        }
        is String -> {
            if (isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(this).toListValue().mapNotNull { item ->
                        item.asString().takeIf { value -> value.isNotBlank() }
                    }
                }.getOrElse { listOf(this) }
            }
        }
        else -> emptyList()
    }
}

/**
 * JSONObject.NULL becomes a Kotlin null, and nested objects and arrays are converted recursively,
 * so callers see only maps, lists and plain values.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

/**
 * Element order is kept, and NULL entries stay in the list as nulls rather than being dropped, so
 * the list length matches the array length.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (i in 0 until length()) {
            add(
                when (val value = opt(i)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMapValue()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}
