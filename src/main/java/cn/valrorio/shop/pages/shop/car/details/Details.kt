package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getSystemService
import cn.valrorio.core.utils.Logger

private val detailsLogger: Logger = Logger("ShopCarDetails")

private const val DETAILS_PAGE_ID = 30

private const val DETAILS_MAX_RETRY = 2

private const val DETAILS_MAX_ORDER_RETRY = 2

/**
 * 店铺车辆详情
 *
 * @param onBack 返回
 */
@Composable
fun ShopCarDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val tabSeed = remember(params) { detailsTabSeed(params) }
    val pagerState = rememberPagerState(initialPage = tabSeed.index, pageCount = { 2 })
    // Keyed on the tab seed, so new params reset the selected tab.
    val activeTab = remember(tabSeed.key, tabSeed.index) { mutableIntStateOf(tabSeed.index) }
    val billIdField = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val carDetail = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val shopInfo = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val contentReady = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val refreshCarFlag = remember { mutableStateOf(false) }
    val carStatus = remember { mutableStateOf("库存") }
    val renderToken = remember { mutableLongStateOf(0L) }
    val visitPageId = remember { mutableIntStateOf(0) }
    val tabMemoryKey = remember(tabSeed.key) { mutableLongStateOf(tabSeed.key) }

    LaunchedEffect(params) {
        // Hides the pager and shows loading while params reload.
        contentReady.value = false
        refreshing.value = true

        normalizeInitialData(params, billIdField, shopInfo, carDetail, tabMemoryKey, activeTab, carStatus)

        val storeRole = shopInfo.value["storeRole"].asString()
        // Any storeRole other than "成员" counts as root. This must follow normalizeInitialData,
        // which fills shopInfo.
        val isRootFlag = (storeRole != "成员")
        shopInfo.value = shopInfo.value.plus("isRoot" to isRootFlag)

        initCar(onBack, carStatus, billIdField, shopInfo, contentReady, refreshing, renderToken, carDetail, carStatus.value)

        refreshing.value = false

        getSystemService().reportBehaviorLog("查看", "店铺车辆详情")
    }

    // Keyed on contentReady as well, so a tab chosen while loading is applied once the pager
    // appears. The tab is remembered even before content is ready.
    LaunchedEffect(activeTab.intValue, contentReady.value) {
        // The pager has two pages, so tabs are clamped to 0..1.
        val newPage = activeTab.intValue.coerceIn(0, 1)
        DetailsTabMemory.set(tabMemoryKey.longValue, newPage)
        if (!contentReady.value) {
            return@LaunchedEffect
        }

        // The 0.001 tolerance ignores float drift, so the pager only scrolls when it is on another
        // page or visibly between pages.
        val needAnim = pagerState.currentPage != newPage || kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f

        if (needAnim) pagerState.scrollToPage(newPage)
    }

    // Runs each time scrolling starts or stops and acts only once it stops. It snaps any leftover
    // offset and copies a swiped page into activeTab. The inequality check stops the tab effect
    // from relaunching for no change.
    LaunchedEffect(pagerState.isScrollInProgress) {
        if (!contentReady.value || pagerState.isScrollInProgress) return@LaunchedEffect
        val settled = pagerState.currentPage.coerceIn(0, 1)
        val needSnap = kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f

        if (needSnap) pagerState.scrollToPage(settled)
        // activeTab changes only when the settled page differs, so a settle does not echo back a
        // scroll.
        if (activeTab.intValue != settled) {
            activeTab.intValue = settled
            DetailsTabMemory.set(tabMemoryKey.longValue, settled)
        }
    }

    LaunchedEffect(Unit) {
        // Report the page visit only once per page instance
        if (visitPageId.intValue == 0) {
            visitPageId.intValue = getSystemService().visitPage(DETAILS_PAGE_ID)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    LaunchedEffect(refreshCarFlag.value) {
        if (refreshCarFlag.value) {
            // Clearing the flag first lets a later true start another reload. The relaunch caused
            // by false does nothing.
            refreshCarFlag.value = false
            initCar(onBack, carStatus, billIdField, shopInfo, contentReady, refreshing, renderToken, carDetail, carStatus.value)
        }
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(cn.valrorio.shop.R.color.color_FFFFFF))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        DetailsTopBar(activeTab.intValue, onBack, { tab ->
            activeTab.intValue = tab
            DetailsTabMemory.set(tabMemoryKey.longValue, tab)
        }, {
            shareCar(shopInfo, billIdField, carStatus, scope, activeTab, tabMemoryKey, pagerState, onNavigate, contentReady)
        })

        if (contentReady.value) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) { page ->
                DetailsPageContent(page, renderToken)
            }
        } else {
            LoadingState(refreshing.value)
        }
    }
}
