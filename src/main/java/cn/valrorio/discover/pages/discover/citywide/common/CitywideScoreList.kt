/*
 * Shows one user's trade evaluations as a paged list under a header with that user's avatar, name,
 * phone and overall score. CitywideScoreListScreen keeps the list, page, total pages, loading and
 * initialized flags as Compose state and passes them all to loadEvaluations. loadEvaluations
 * fetches a page on Dispatchers.IO and writes the results back on the screen's scope. Loads happen
 * in three cases: a first load when the target user id or scoreType changes, a next page when the
 * list nears its end, and a reload of page 1 from the refresh button. scoreType "靠谱" shows one
 * score per card, and any other value shows two.
 */
package cn.valrorio.discover.pages.discover.citywide.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CitywideScoreListScreen(params: Map<String, Any>, scoreType: String, defaultTitle: String, onBack: () -> Unit) {
    // Parsed once per params instance, so recompositions reuse the same map and the target derived
    // from it stays stable.
    val routeParams = remember(params) { citywideRouteData(params) }
    // Picks the first non-empty map among applier, item and from, then falls back to the route map
    // itself. For example, with applier empty and item filled, item's fields drive the header and
    // the request.
    val target = remember(routeParams) {
        routeParams.cwMap("applier")
            .ifEmpty { routeParams.cwMap("item") }
            .ifEmpty { routeParams.cwMap("from") }
            .ifEmpty { routeParams }
    }
    val title = routeParams.cwText("title").ifBlank { defaultTitle }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Last page loaded successfully; a refresh resets it through targetPage 1, and a failed load
    // leaves it unchanged.
    val page = remember { mutableIntStateOf(1) }
    // Starts at 1, so page < totalPages is false and no extra page is requested until a response
    // sets a larger count.
    val totalPages = remember { mutableIntStateOf(1) }
    val evaluations = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    // Becomes true after the first load finishes or the user id is rejected; until then the screen
    // shows loading, not empty, and load-more stays off.
    val initialized = remember { mutableStateOf(false) }
    val previewImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val previewIndex = remember { mutableIntStateOf(0) }
    // Load the next page once the list is scrolled near its last item
    val shouldLoadMore = remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Fires when the last visible index reaches the second-to-last evaluation. With 10
            // loaded items (lastIndex 9), seeing index 8 or the footer at index 10 triggers it.
            // derivedStateOf only emits when this boolean changes.
            initialized.value && !loading.value && page.value < totalPages.value && lastVisible >= evaluations.value.lastIndex - 1
        }
    }
    // Keyed on user id and scoreType, so switching target restarts from page 1. An id of 0 or
    // below sets initialized so the empty view shows instead of waiting forever.
    LaunchedEffect(target.cwLong("userId"), scoreType) {
        if (target.cwLong("userId") <= 0L) {
            initialized.value = true
            Uni.showFailToast("用户信息无效")
        } else {
            loadEvaluations(scope, loading, page, target, scoreType, evaluations, totalPages, initialized, refresh = true)
        }
    }
    // Keyed on the boolean, so it reruns only when the condition flips. After a page appends, the
    // list grows and the value drops to false, so the next scroll near the end triggers again.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadEvaluations(scope, loading, page, target, scoreType, evaluations, totalPages, initialized, refresh = false)
        }
    }
    // The refresh button reloads page 1 but is ignored while another load is running, because of
    // the guard in loadEvaluations.
    CitywideTradePage(title, onBack, rightText = "刷新", onRightClick = {
        loadEvaluations(scope, loading, page, target, scoreType, evaluations, totalPages, initialized, refresh = true)
    }) {
        Column(Modifier.fillMaxSize()) {
            CitywideScoreHeader(target, scoreType)
            if (evaluations.value.isEmpty()) {
                // Loading shows while a request runs or before the first one finishes; after that
                // an empty list means there are no evaluations.
                CitywideLoadingOrEmpty(loading.value || !initialized.value)
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    val list = evaluations.value
                    // Uses the id, falling back to the map's hash code. This is the same key
                    // loadEvaluations dedupes by, so LazyColumn keys stay unique after appending.
                    items(list, key = { item -> item.cwLong("id", item.hashCode().toLong()) }) { item ->
                        CitywideEvaluationCard(item, scoreType) { imgs, prevIndex ->
                            previewImages.value = imgs
                            previewIndex.value = prevIndex
                        }
                    }
                    item {
                        Text(if (loading.value) "正在加载..." else "-- 没有更多了 --", modifier = Modifier.fillMaxWidth().padding(18.dp), color = colorResource(R.color.color_999999), fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
    // The dialog stays open while previewImages has entries, and dismissing it clears the list.
    if (previewImages.value.isNotEmpty()) {
        ImagePreviewDialog(previewImages.value, previewIndex.value) {
            previewImages.value = emptyList()
        }
    }
}

@Composable
internal fun CitywideScoreHeader(params: Map<String, Any>, scoreType: String) {
    Row(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = params.cwText("portraitUrl"),
            contentDescription = null,
            modifier = Modifier.size(50.dp).clip(CircleShape).background(colorResource(R.color.color_EDEDED)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(params.cwText("nickname").ifBlank { "车商用户" }, color = colorResource(R.color.color_333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            val phone = params.cwText("phone")
            Text(
                phone,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .then(
                        if (phone.isNotBlank() && params.cwLong("userId") != userService.user.userId) {
                            Modifier.clickable {
                                Uni.makePhoneCall(phone)
                            }
                        } else {
                            Modifier
                        }
                    ),
                color = colorResource(R.color.color_606060),
                fontSize = 13.sp
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            if (scoreType == "靠谱") {
                Text("综合靠谱", color = CitywideTradeRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // A blank kaopu value is shown as "5.0".
                Text("${params.cwText("kaopu").ifBlank { "5.0" }}分", color = CitywideTradeRed, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            } else {
                val score = params.cwMap("score")
                // Prefers the value in the nested score map and falls back to the top-level field
                // of the same name; if both are blank, only the label and unit show.
                Text("综合诚信 ${score.cwText("chengxin").ifBlank { params.cwText("chengxin") }}分", color = CitywideTradeRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("综合服务 ${score.cwText("fuwu").ifBlank { params.cwText("fuwu") }}分", color = CitywideTradeRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
internal fun CitywideEvaluationCard(params: Map<String, Any>, scoreType: String, onPreview: (List<String>, Int) -> Unit) {
    val evaluater = params.cwMap("evaluater")
    val car = params.cwMap("car")
    // imgList entries are turned into strings and blank ones dropped, so the preview index matches
    // only real URLs.
    val images = asListValue(params["imgList"]).mapNotNull { asString(it).takeIf(String::isNotBlank) }
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = evaluater.cwText("portraitUrl"),
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(CircleShape).background(colorResource(R.color.color_EDEDED)),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(evaluater.cwText("nickname").ifBlank { "匿名用户" }, color = colorResource(R.color.color_333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(params.cwText("date"), modifier = Modifier.padding(top = 3.dp), color = colorResource(R.color.color_999999), fontSize = 11.sp)
            }
            // Only an exact "成功" counts as success; any other or missing result shows the failure
            // label.
            val success = params.cwText("result") == "成功"
            Text(if (success) "交易完成" else "交易失败", color = if (success) CitywideTradeGreen else colorResource(R.color.color_606060), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text("交易车辆：${car.cwText("carSystem").ifBlank { "-" }}", modifier = Modifier.padding(top = 10.dp), color = colorResource(R.color.color_333333), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (scoreType == "靠谱") {
            // The score is read as a whole number; fractional or non-numeric values depend on how
            // cwLong parses them.
            CitywideEvaluationStars("本次靠谱评分", params.cwLong("kaopu").toInt())
        } else {
            CitywideEvaluationStars("本次诚信评分", params.cwLong("chengxin").toInt())
            CitywideEvaluationStars("本次服务评分", params.cwLong("fuwu").toInt())
        }
        val remarks = params.cwText("remarks")
        if (remarks.isNotBlank()) Text(remarks, modifier = Modifier.padding(top = 10.dp), color = colorResource(R.color.color_333333), fontSize = 14.sp, lineHeight = 20.sp)
        if (images.isNotEmpty()) {
            LazyRow(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(images) { index, url ->
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.clickable { onPreview(images, index) },
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        Spacer(Modifier.height(3.dp))
    }
    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.color_EDEDED))
}

@Composable
private fun CitywideEvaluationStars(label: String, value: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colorResource(R.color.color_606060), fontSize = 12.sp)
        Text(
            buildString { for (i in 1..5) append(if (i <= value) "★" else "☆") },
            modifier = Modifier.padding(start = 8.dp),
            color = CitywideTradeOrange,
            fontSize = 18.sp
        )
    }
}

/**
 * Loads page 1 (refresh) or the page after the current one. On success it replaces or appends the
 * list and updates page and totalPages; on failure it leaves them unchanged and shows a toast.
 */
private fun loadEvaluations(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    page: MutableIntState,
    target: Map<String, Any>,
    scoreType: String,
    evaluations: MutableState<List<Map<String, Any>>>,
    totalPages: MutableIntState,
    initialized: MutableState<Boolean>,
    refresh: Boolean
) {
    // Drops overlapping calls, such as a refresh tap during a scroll-triggered load, so two
    // responses never race to write the list.
    if (loading.value) return
    val targetPage = if (refresh) 1 else page.value + 1
    // Set before launching, so a second call in the same frame already sees the flag and returns.
    loading.value = true
    scope.launch {
        val response = withContext(Dispatchers.IO) {
            loadCitywideEvaluates(target, scoreType, targetPage)
        }
        // On a null response page is not advanced, so the next scroll or refresh asks for the same
        // page again.
        if (response == null) {
            Uni.showFailToast("评价加载失败")
        } else {
            @Suppress("UNCHECKED_CAST")
            val evaluates = response.evaluates as List<Map<String, Any>>
            // distinctBy keeps the first occurrence, so an item already on screen wins over a
            // duplicate from a later page, for example when pages shift between requests.
            evaluations.value = if (refresh) evaluates else (evaluations.value + evaluates).distinctBy { it.cwLong("id", it.hashCode().toLong()) }
            // Updated only after the list, so page and list always refer to the same loaded range.
            page.value = targetPage
            // Without a page count from the server, a full page (10 items) implies there may be another one
            totalPages.value = if (response.totalPages > 1) response.totalPages else if (response.evaluates.size >= 10) targetPage + 1 else targetPage
        }
        // Cleared in both branches, so a failed request does not leave the screen stuck in loading
        // or blocked from retrying.
        loading.value = false
        initialized.value = true
    }
}
