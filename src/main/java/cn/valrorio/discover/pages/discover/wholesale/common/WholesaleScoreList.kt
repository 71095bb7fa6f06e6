/*
 * Resolves the trader whose scores are shown from the route data, then loads that trader's
 * evaluations of the given scoreType from wholesaleService, ten at a time. load is the only writer
 * of page, totalPages and evaluations. One LaunchedEffect starts the first load when the user id
 * or score type changes, and another follows shouldLoadMore, which watches the scroll position.
 * The loading flag keeps requests one at a time, and a tapped image opens a preview dialog until
 * it is dismissed.
 */
package cn.valrorio.discover.pages.discover.wholesale.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideEvaluationCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideLoadingOrEmpty
import cn.valrorio.discover.pages.discover.citywide.common.CitywideScoreHeader
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The wholesale "靠谱" / "诚信服务" score list of a trader: the trader's header and the evaluations
// of the wholesale trades, ten a page, the next page loading near the end of the list.
@Composable
fun WholesaleScoreListScreen(params: Map<String, Any?>, scoreType: String, defaultTitle: String, onBack: () -> Unit) {
    val routeParams = remember(params) { citywideRouteData(params) }
    // Picks the first non-empty map among applier, handler, item and from, and falls back to the
    // whole route data, so a route that carries the trader's fields directly still works.
    val target = remember(routeParams) {
        routeParams.cwMap("applier")
            .ifEmpty { routeParams.cwMap("handler") }
            .ifEmpty { routeParams.cwMap("item") }
            .ifEmpty { routeParams.cwMap("from") }
            .ifEmpty { routeParams }
    }
    val title = routeParams.cwText("title").ifBlank { defaultTitle }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // 0 means no page has loaded yet; load(false) therefore requests page + 1.
    val page = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(1) }
    val evaluations = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val initialized = remember { mutableStateOf(false) }
    val previewImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val previewIndex = remember { mutableIntStateOf(0) }

    fun load(refresh: Boolean) {
        if (loading.value) return
        val targetPage = if (refresh) 1 else page.intValue + 1
        loading.value = true
        scope.launch {
            val response = withContext(Dispatchers.IO) {
                wholesaleService.getEvaluates(target.cwLong("userId"), scoreType, targetPage, 10)
            }
            // On a null response page and totalPages keep their values, so the same page is
            // requested again next time.
            if (response == null) {
                Uni.showFailToast("评价加载失败")
            } else {
                @Suppress("UNCHECKED_CAST")
                val evaluates = response.evaluates as List<Map<String, Any>>
                // Appended pages are de-duplicated by id; a refresh replaces the list without that
                // step.
                evaluations.value = if (refresh) evaluates else (evaluations.value + evaluates).distinctBy { it.cwLong("id", 0L) }
                page.intValue = targetPage
                // A server total above 1 is trusted. Otherwise a full page of ten assumes one more
                // page. For example, with a total of 1 and page 2 holding 10 items, totalPages
                // becomes 3 and scrolling can load again; with 7 items it becomes 2 and loading
                // stops.
                totalPages.intValue = if (response.totalPages > 1) response.totalPages else if (evaluates.size >= 10) targetPage + 1 else targetPage
            }
            loading.value = false
            // initialized is set in both branches, which ends the first-load indicator even when
            // the request failed.
            initialized.value = true
        }
    }

    val shouldLoadMore = remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // True once the last visible item, the footer included, reaches the second-to-last
            // evaluation. For example, with 10 evaluations lastIndex is 9, so reaching index 8
            // triggers a load, and only while more pages are expected and none is loading.
            initialized.value && !loading.value && page.intValue < totalPages.intValue && lastVisible >= evaluations.value.lastIndex - 1
        }
    }
    LaunchedEffect(target.cwLong("userId"), scoreType) {
        // Ids of 0 or below never reach the service; marking initialized shows the empty state
        // instead of a spinner.
        if (target.cwLong("userId") <= 0L) {
            initialized.value = true
            Uni.showFailToast("用户信息无效")
        } else {
            load(refresh = true)
        }
    }
    // Runs each time the derived flag changes; because the flag drops to false while loading, a
    // list still near its end after a page arrives triggers the next page on its own.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) load(refresh = false)
    }
    // Refresh goes through load's loading guard, so a tap during a request is ignored.
    CitywideTradePage(title, onBack, rightText = "刷新", onRightClick = { load(refresh = true) }) {
        Column(Modifier.fillMaxSize()) {
            CitywideScoreHeader(target, scoreType)
            // While nothing is listed, the indicator shows loading until the first load finishes,
            // then the empty state.
            if (evaluations.value.isEmpty()) {
                CitywideLoadingOrEmpty(loading.value || !initialized.value)
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Entries without an id fall back to their hashCode as key; LazyColumn
                    // requires every key in the list to be unique.
                    items(evaluations.value, key = { item -> item.cwLong("id", item.hashCode().toLong()) }) { item ->
                        CitywideEvaluationCard(item, scoreType) { images, index ->
                            previewImages.value = images
                            previewIndex.intValue = index
                        }
                    }
                    item {
                        Text(if (loading.value) "正在加载..." else "-- 没有更多了 --", modifier = Modifier.fillMaxWidth().padding(18.dp), color = colorResource(R.color.color_999999), fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
    // An empty list hides the dialog, so dismissing it only has to clear the images.
    if (previewImages.value.isNotEmpty()) {
        ImagePreviewDialog(previewImages.value, previewIndex.intValue) {
            previewImages.value = emptyList()
        }
    }
}
