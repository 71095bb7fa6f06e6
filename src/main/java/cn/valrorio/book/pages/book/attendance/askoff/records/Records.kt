/*
 * Renders a two-tab page of leave-request records, pending and history, with a top bar and a
 * swipeable pager, and passes a `targetId` taken from the route params to each page's `Records`
 * list. The selected tab lives in three places: `activeTabIndex`, the pager's current page, and
 * the file-level `lastAskoffRecordsTabIndex`. Effects keep all three in step. Tapping a record
 * sets `isNavigating`, so the tab survives a round trip to another screen. Going back, or
 * disposing without navigating, resets the tab to 0.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.askoff.records.components.records.Records
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Shared by every instance of this page for the life of the process. It is written on each tab
 * change and before navigating away, and read once when the page is built, so coming back from a
 * record reopens the same tab.
 */
internal var lastAskoffRecordsTabIndex = 0

private const val TAB_WAITING = 0
private const val TAB_HISTORY = 1

/**
 * Each item's `index` equals its position in this list, and the pager's page count is this list's
 * size.
 */
private val askoffRecordsTabs = listOf(
    AskoffRecordsTabItem("待审批", TAB_WAITING),
    AskoffRecordsTabItem("审批记录", TAB_HISTORY)
)

/**
 * `Records`, `AttendanceAskoffRecordsRecordsPage`,
 * `CashbookAttendanceAskoffRecordsRecordsPageBuilder` and
 * `CashbookAttendanceAskoffRecordsRecordsPage` all pass their arguments unchanged to
 * `BookAttendanceAskoffRecordsRecordsPage`.
 */
@Composable
fun Records(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceAskoffRecordsRecordsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun AttendanceAskoffRecordsRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceAskoffRecordsRecordsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookAttendanceAskoffRecordsRecordsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceAskoffRecordsRecordsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookAttendanceAskoffRecordsRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceAskoffRecordsRecordsPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun BookAttendanceAskoffRecordsRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Lambdas created once, such as the `Records` navigation callback, call the newest `onBack`
    // and `onNavigate` instead of the ones from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Parsed again only when the `params` instance changes.
    val targetId = remember(params) { readTargetId(params) }
    // Clamps a stale or out-of-range stored index into the valid tab range, so a stored 5 becomes
    // 1 and -1 becomes 0.
    val initialTab = remember(params) { lastAskoffRecordsTabIndex.coerceIn(TAB_WAITING, TAB_HISTORY) }
    val pagerState = rememberPagerState(
        initialPage = initialTab,
        initialPageOffsetFraction = 0f,
        pageCount = { askoffRecordsTabs.size }
    )
    // Saved across configuration changes, so the tab selection outlives the plain `remember`
    // values.
    val activeTabIndex = rememberSaveable { mutableIntStateOf(initialTab) }
    // Tells a navigation to a record apart from any other reason the page leaves composition.
    val isNavigating = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        onDispose {
            // Leaving the page without navigating to a record resets the remembered tab
            if (!isNavigating.value) {
                lastAskoffRecordsTabIndex = 0
            }
        }
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
        }
    }

    // The tab drives the pager. The guard skips the scroll when the pager is already on that page,
    // which is always the case after a swipe.
    LaunchedEffect(activeTabIndex.intValue) {
        lastAskoffRecordsTabIndex = activeTabIndex.intValue
        if (pagerState.currentPage != activeTabIndex.intValue) {
            pagerState.animateScrollToPage(activeTabIndex.intValue)
        }
    }

    // The pager drives the tab. For example, a swipe to page 1 sets the tab to 1. The effect above
    // then stores 1 and does not scroll. After a tap, the page catches up and this guard finds the
    // values equal, so the two effects do not loop.
    LaunchedEffect(pagerState.currentPage) {
        if (activeTabIndex.intValue != pagerState.currentPage) {
            activeTabIndex.intValue = pagerState.currentPage
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Back clears both the navigation flag and the stored tab before calling the host, so the
        // next visit opens on the first tab.
        AskoffRecordsTopBar(
            activeTabIndex = activeTabIndex.intValue,
            onBack = {
                isNavigating.value = false
                lastAskoffRecordsTabIndex = 0
                currentOnBack()
            },
            onTabClick = { index ->
                if (index in askoffRecordsTabs.indices && index != activeTabIndex.intValue) {
                    activeTabIndex.intValue = index
                }
            }
        )

        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) { page ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopStart
            ) {
                // Page 0 asks for waiting records and page 1 for history. On navigation, the
                // current tab is stored and the flag is set before the host moves away, so the
                // dispose handler keeps that tab.
                Records(
                    targetId = targetId,
                    getWaiting = page == TAB_WAITING,
                    modifier = Modifier.fillMaxSize(),
                    onNavigate = { routeName: String, routeParams: Map<String, Any?> ->
                        isNavigating.value = true
                        lastAskoffRecordsTabIndex = activeTabIndex.intValue
                        currentOnNavigate(routeName, routeParams)
                    }
                )
            }
        }
    }
}

/**
 * The tab row is centred with 60dp side padding, which leaves room for the 40dp back button drawn
 * at the start of the same 44dp box.
 */
@Composable
private fun AskoffRecordsTopBar(
    activeTabIndex: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .statusBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 60.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                askoffRecordsTabs.forEach { item ->
                    AskoffRecordsTab(
                        title = item.title,
                        active = activeTabIndex == item.index,
                        onClick = { onTabClick(item.index) }
                    )
                }
            }

            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(40.dp)
                    .height(44.dp)
                    .pressEffectClickable(
                        position = PressPosition.Left,
                        onClick = onBack
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    symbol = "\uEAB4",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_000000),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * A 30dp title sits above a 4dp underline with 4dp bottom padding. The inactive underline is
 * transparent rather than removed, so both tabs keep the same height and the title does not shift.
 * The 17f base font size is scaled through the display service.
 */
@Composable
private fun AskoffRecordsTab(
    title: String,
    active: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(90.dp)
            .height(44.dp)
            .clip(RoundedCornerShape(2.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
            color = colorResource(if (active) R.color.color_C40000 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
        Box(
            modifier = Modifier
                .padding(bottom = 4.dp)
                .width(50.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    if (active) colorResource(R.color.color_C40000) else Color.Transparent
                )
        )
    }
}

/**
 * Looks for `targetId` first under `param`, then under `data`, and finally in `params` itself. For
 * example, `{"param": "{\"targetId\":\"42\"}"}` yields 42, while a missing, zero or negative value
 * such as -3 yields 0.
 */
private fun readTargetId(params: Map<String, Any?>): Long {
    val routeParams = asRouteMap(params["param"]) ?: asRouteMap(params["data"]) ?: params
    return asLongValue(routeParams["targetId"]).takeIf { it > 0L } ?: 0L
}

/**
 * Returns null for anything it cannot read as a map, such as a blank string, invalid JSON or a
 * number, which sends `readTargetId` on to the next source. Keys of a plain `Map` are turned into
 * strings.
 */
private fun asRouteMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) ->
            key.toString() to normalizeRouteValue(item)
        }
        is JSONObject -> value.toRouteMap()
        is String -> value
            .trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it).toRouteMap() }.getOrNull() }
        else -> null
    }
}

/**
 * Nested objects become maps through `normalizeRouteValue`. Other values, arrays included, are
 * stored as `opt` returns them.
 */
private fun JSONObject.toRouteMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = normalizeRouteValue(opt(key))
    }
    return map
}

/**
 * Turns the JSON null marker into a Kotlin null, so later lookups see a missing value rather than
 * a marker object.
 */
private fun normalizeRouteValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is JSONObject -> value.toRouteMap()
        else -> value
    }
}

/**
 * Numbers are truncated, so 42.9 gives 42, and `true` gives 1. A string is trimmed and must be a
 * whole number, so "42" gives 42 but "4.2" gives 0. Any other type gives 0.
 */
private fun asLongValue(value: Any?): Long {
    return when (value) {
        null -> 0L
        is Number -> value.toLong()
        is Boolean -> if (value) 1L else 0L
        is String -> value.trim().toLongOrNull() ?: 0L
        else -> 0L
    }
}
