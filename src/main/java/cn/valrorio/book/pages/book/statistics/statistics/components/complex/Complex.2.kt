package cn.valrorio.book.pages.book.statistics.statistics.components.complex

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

/**
 * These maps live at file level, so they outlive this composable. When the panel is shown again
 * for the same book, its scroll position and filter state come back.
 */
private val complexListScrollCache = mutableMapOf<Long, Pair<Int, Int>>() // bookId -> firstVisibleItemIndex, scrollOffset
private val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>() // bookId -> cached request params and filter state

private val complexCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * 复杂查询面板
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsComplexPanel(
	modifier: Modifier = Modifier,
	bookId: Long = 0L,
	active: Boolean = true,
	onNavigate: (String, Map<String, Any>) -> Unit = { route, args -> }
) {
	val scope = rememberCoroutineScope()

	val currentBookId = remember(bookId) {
		// A bookId of zero or below falls back to the service's current book. The caches below are
		// keyed by this resolved id.
		if (bookId <= 0L) getBookService().getBookId() else bookId
	}

	val savedListScroll = remember(currentBookId) {
		complexListScrollCache[currentBookId] ?: (0 to 0)
	}

	val savedPanelState = remember(currentBookId) {
		complexPanelStateCache[currentBookId]
	}

	// **********************  LazyList State Area Begin  ************************

	val density = LocalDensity.current
	// 限制惯性滑动的最大速度（3500dp/s）
	val defaultListFlingBehavior = ScrollableDefaults.flingBehavior()
	// Scaled by screen density. At density 3.0 the cap is 10500 px/s, applied in both directions.
	val maxFlingVelocityPx = with(density) { 3500.dp.toPx() }
	val listFlingBehavior = remember(defaultListFlingBehavior, maxFlingVelocityPx) {

		return@remember object : FlingBehavior {

			override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
				// 将传入的初始惯性速度限制在最大速度范围内，超过最大速度则使用最大速度进行滑动
				val limitedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
				// The fling is handed to the default behaviour, so only the starting speed is
				// capped and the decay curve stays the same.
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
		// The fractions are of the viewport: half a screen ahead and half behind.
		LazyLayoutCacheWindow(0.5f, 0.5f)
	}

	val listState = rememberLazyListState(
		cacheWindow = lazyListCacheWindow,
		initialFirstVisibleItemIndex = savedListScroll.first,
		initialFirstVisibleItemScrollOffset = savedListScroll.second
	)

	// postAppend 列表尾部追加
	val smoothList = remember(currentBookId) {
		// The cached data source is reused so paging resumes where it stopped. A new source with
		// page size 20 is built only when nothing was cached for this book.
		savedPanelState?.smoothList ?: SmoothPagedListDataSource<Bill>(20, false, true) {
		}
	}

	// **********************  LazyList State Area End  ************************

	val currentOnNavigate = rememberUpdatedState(onNavigate)
	val currentActive = rememberUpdatedState(active)

	val callbackRecords = complexCallbackRecords

	var billList by remember(currentBookId) { mutableStateOf(savedPanelState?.billList ?: emptyList()) } // Compose-only UI list cache

	var summaryData by remember(currentBookId) {
		mutableStateOf(savedPanelState?.summaryData ?: StatComplexSummaryData())
	}

	// 查询条件
	var condition by remember(currentBookId) {
		mutableStateOf(savedPanelState?.condition ?: ComplexCondition())
	}

	// 请求参数
	var param by remember(currentBookId) {
		mutableStateOf(savedPanelState?.param ?: getBookComplexBillService().getComplexParams())
	}

	// 选中项
	var selectedList by remember(currentBookId) {
		// When a cached list is absent but cached params exist, the selected tags are rebuilt from
		// those params.
		mutableStateOf(
			savedPanelState?.selectedList ?: savedPanelState?.param?.let { buildSelectedList(it) }
			?: emptyList<ComplexSelectedTagItem>()
		)
	}

	var showMore by remember(currentBookId) { mutableStateOf(savedPanelState?.showMore ?: false) }

	// Not keyed by book, so these flags keep their values across a book change within the same
	// composition.
	var searching by remember { mutableStateOf(false) } // 搜素按钮加载 UI

	var refreshing by remember { mutableStateOf(false) }

	var resetSearching by remember { mutableStateOf(false) }

	// 记住最后一页

	var lastPage by remember(currentBookId) { mutableStateOf(savedPanelState?.lastPage ?: false) }

	// 成员 / 组管理员 / 管理员 / 创始人
	var memberRole by remember(currentBookId) { mutableStateOf(savedPanelState?.memberRole ?: "成员") }

	var initialLoaded by remember(currentBookId) {
		mutableStateOf(savedPanelState?.initialLoaded ?: false)
	} // 标记是否完成首次请求

	// 记住当前页码
	var pageNum by remember(currentBookId) { mutableIntStateOf(savedPanelState?.pageNum ?: 1) }

	var datePickerLoading by remember { mutableStateOf(false) }

	// 记住时间模式
	var datePickerModelDate by remember { mutableStateOf("统计1项") }
	var dateYearPicker by remember { mutableStateOf("") }
	var dateMonthPicker by remember { mutableStateOf("") }
	var dateModelType by remember { mutableIntStateOf(0) }

	val configuration = LocalConfiguration.current
	// For example, an 800dp tall screen gives 160dp.
	val filterTagHeight = configuration.screenHeightDp.dp * 0.2f

	val filterPanelParamView =
		remember(param) { toFilterPanelParamView(param) }

	// ==================== 监听滚动 ====================
	val isShow by remember {
		// derivedStateOf triggers recomposition only when the result flips, not on every scroll
		// frame. An index above 0 means the first item has scrolled fully out of view.
		derivedStateOf {
			val layoutInfo = listState.layoutInfo
			val visibleItemsInfo = layoutInfo.visibleItemsInfo
			visibleItemsInfo.isNotEmpty() && visibleItemsInfo.first().index > 0
		}
	}

	val totalCostColor = colorResource(
		if (allCostText(param, summaryData) == "总成本") R.color.color_279F45 else R.color.color_C40000
	)

	// 副作用：当 active 变化时执行
	LaunchedEffect(active) {
		// The page is reset only once per book. A cached initialLoaded of true means returning to
		// the panel or toggling active keeps the current page.
		if (active && !initialLoaded) {
			pageNum = 1
			lastPage = false
			initialLoaded = true
		}
	}

	// 离开时保存列表位置与面板状态
	DisposableEffect(Unit) {
		// The lambda reads the state values at disposal time. What is saved is the list position
		// and panel state current when the panel leaves composition.
		onDispose {
			complexListScrollCache[currentBookId] =
				listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
			complexPanelStateCache[currentBookId] = ComplexPanelStateCache(
				smoothList = smoothList,
				billList = billList,
				summaryData = summaryData,
				param = param,
				condition = condition,
				memberRole = memberRole,
				initialLoaded = initialLoaded,
				lastPage = lastPage,
				pageNum = pageNum,
				selectedList = selectedList,
				showMore = showMore
			)
		}
	}

	Box(
		modifier = modifier
			.fillMaxSize()
			.background(colorResource(R.color.color_F0F0F0)),
		contentAlignment = Alignment.TopStart
	) {

		Refresher(
			refreshing = refreshing,
			onRefresh = {

				if (searching) {
					// A refresh during a search is dropped. The flag is cleared so the indicator
					// does not stay visible.
					refreshing = false
					return@Refresher
				}

				scope.launch {
					refreshing = true
					// Restarts paging from the first page and allows further loading again.
					pageNum = 1
					lastPage = false
					refreshing = false
				}
			},
			modifier = Modifier.fillMaxSize(),
			content = {

				if (!searching && billList.isNotEmpty()) {
					LazyColumn(
						modifier = Modifier
							.fillMaxSize()
							.padding(horizontal = 16.dp),
						state = listState,
						flingBehavior = listFlingBehavior, // 使用限速后的惯性滑动行为
						horizontalAlignment = Alignment.CenterHorizontally
					) {
						// Keys must be unique, because LazyColumn throws on duplicate keys. Stable
						// ids also keep the scroll position when items are inserted above.
						itemsIndexed(
							items = billList,
							key = { _, item ->
								item.id
							}
						) {
							index,
							item ->

							BillCollRow(
								modifier = Modifier
									.fillMaxWidth()
							)
						}
					}
				}

			},
		)

		// 回到顶部
		if (isShow && billList.isNotEmpty()) {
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

		if (datePickerLoading) {

			fun onDatePickerConfirm(result: Any?) {
				datePickerLoading = false
			}

			DatePickerBoth(
				cfgs = listOf(
					DatePickerBothDateTypeConfig(datePickerModelDate, "yyyy-MM-dd")
				),
				defaultType = datePickerModelDate,
				minYear = 1999,
				maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
				defaultYear = dateYearPicker,
				defaultMonth = dateMonthPicker,
				currentYearMaxAddMaxVal = dateModelType,
				openTime = false,
				onFinished = ::onDatePickerConfirm,
				onCancel = {
					datePickerLoading = false
				}
			)
		}

	}

}
