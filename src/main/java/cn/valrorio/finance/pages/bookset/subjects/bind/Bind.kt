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
import kotlinx.coroutines.launch

private const val ROUTE_LINK_BOOKSET = "pages/book/manage/linkbookset/linkbookset"

private const val ROUTE_SUBJECT_SETTING = "pages/bookset/subjects/setting/setting"

@Composable
fun SubjectsBindPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("SubjectsBind") }
    val userId = remember { userService.getRuntimeUserId().toLong() }
    // Tab ids run 1 to 4 while pager pages run 0 to 3, so page i shows the tab with id i + 1.
    val tabs = remember {
        listOf(
            BindTabItem(1, "车辆成本"),
            BindTabItem(2, "车辆收入"),
            BindTabItem(3, "日常支出"),
            BindTabItem(4, "日常收入")
        )
    }
    val pagerState = rememberPagerState(initialPage = 0) { tabs.size }
    var activeTabIndex by remember { mutableIntStateOf(0) }

    var book by remember { mutableStateOf(BindBookInfo()) }
    var bookset by remember { mutableStateOf(BindBooksetInfo()) }
    var bindItems by remember { mutableStateOf(emptyList<SubjectBindItem>()) }
    var subsType1 by remember { mutableStateOf(emptyList<BindSubItem>()) }
    var subsType2 by remember { mutableStateOf(emptyList<BindSubItem>()) }
    var subsType3 by remember { mutableStateOf(emptyList<BindSubItem>()) }
    var subsType4 by remember { mutableStateOf(emptyList<BindSubItem>()) }

    // Keyed on Unit, so the data loads once each time the page enters composition.
    LaunchedEffect(Unit) {
        try {
            loadRouteData()
            // Without a bookset id from the route, look up the bookset first
            if (bookset.bsId <= 0L) getBookset()
            get()
        } finally {
            // Runs in finally so the loading indicator is hidden even when loading throws or the
            // effect is cancelled by leaving the page.
            Uni.hideLoading()
        }
    }

    LaunchedEffect(pagerState.currentPage) {
        // Keeps the tab highlight in step with swipes; the check skips writing an unchanged value.
        if (activeTabIndex != pagerState.currentPage) activeTabIndex = pagerState.currentPage
    }

    DisposableEffect(Unit) { onDispose { } }

    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "收支项目绑定会计科目", onBack = { onBack() })
        val currentPage = pagerState.currentPage
        // coerceAtLeast(0) keeps the range valid if tabs were empty, since coerceIn throws when
        // the maximum is below the minimum.
        BindTabs(tabs, activeTabIndex.coerceIn(0, tabs.lastIndex.coerceAtLeast(0)), currentPage) {
            activeTabIndex = it
            // The highlight moves at once on a tap, and the pager catches up through the
            // animation.
            scope.launch { pagerState.animateScrollToPage(it) }
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))
        ) { }
    }
}
