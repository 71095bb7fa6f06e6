/*
 * Shows a shop's overall score and three item lists (today's scores, cars and shops), with links
 * to the cars page and the statistics page. Page state and scroll position come from caches under
 * one key, so a return visit shows the last data and offset at once, while loadData refreshes the
 * shop, its root role and the score payload on every visit. requestScoreData posts to
 * stores/getScore and maps each list through toScoreItems. It answers an empty payload when there
 * is no user or shop id, the code is not 200, or the request throws. The statistics link is
 * guarded by a flag so repeated taps start only one open.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.isRootRole

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.asScoreDoubleOrNull
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One cache entry for the page's state and scroll, as the score cars page keeps one for its list.
private const val SCORE_PAGE_KEY = "global_shop_score"
/**
 * Opened from the "查看车辆" link of the cars section.
 */
private const val SCORE_CARS_ROUTE = "pages/shop/manage/score/cars/cars"
/**
 * Opened by openStatistics after the permission refresh.
 */
private const val SCORE_STATISTICS_ROUTE = "pages/shop/manage/score/statistics/statistics"

@Composable
fun ShopManageScorePage(
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The same cached object is returned for the key, so writes made by loadData survive leaving
    // and re-entering the page.
    val state = remember { ScorePageStateCache.get(SCORE_PAGE_KEY) }
    // Restores the last saved offset; the collector below keeps that value current.
    val scrollState = rememberScrollState(ScorePageScrollCache.get(SCORE_PAGE_KEY))
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ShopManageScore") }
    // Set to true before the coroutine starts, so taps that arrive while an open is running are
    // ignored.
    val statisticsClickInProgress = remember { mutableStateOf(false) }

    // The cached state shows at once; the shop's score and items are loaded again on every visit.
    LaunchedEffect(Unit) {
        loadData(state, logger)
    }

    LaunchedEffect(scrollState) {
        // Every scroll change is written back under the same key that restored it.
        snapshotFlow { scrollState.value }.collect(ScrollCacheCollector(SCORE_PAGE_KEY))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F5F5F5)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NavBar(
            title = "店铺评分",
            onBackClick = onBack,
            // Named after the statistics page's own title.
            rightText = "分享排名",
            onRightClick = {
                if (!statisticsClickInProgress.value) {
                    statisticsClickInProgress.value = true
                    scope.launch {
                        // The lambda is what scoreTopBarStatisticsClick runs; it receives the flag
                        // as well.
                        scoreTopBarStatisticsClick({ openStatistics(scope, onNavigate) }, statisticsClickInProgress)
                    }
                }
            },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows the payload's score, which stays 0.0 when the shop has no score or the request
            // failed.
            ScoreHeader(state.score)
            // Section titles chosen: the pieces name only the lists (todays, cars, shops).
            ScoreSection("今日得分", state.todays)
            ScoreSection("车辆", state.cars, actionText = "查看车辆") {
                // Navigates with no params.
                onNavigate(SCORE_CARS_ROUTE, emptyMap())
            }
            ScoreSection("店铺", state.shops)
        }
    }
}

private suspend fun loadData(state: ScorePageState, logger: Logger) {
    val shop = withContext(Dispatchers.IO) { loadDataCurrentShop() }
    // Shop and role are stored before the score request, which receives the state as well as the
    // shop.
    state.shop = shop
    state.isRoot = shop.isRootRole()
    // Both loads run on the IO dispatcher; the state is written after each withContext returns,
    // back on the calling coroutine.
    val payload = withContext(Dispatchers.IO) { requestLoadDataScore(shop, state, logger) }
    state.todays = payload.todays
    state.cars = payload.cars
    state.shops = payload.shops
    state.score = payload.score
    // Set last, after every field of the payload has been copied.
    state.initialized = true
}

/**
 * The book's permissions are refreshed before the statistics page opens; the page opens either way.
 */
private fun openStatistics(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit) {
    // Launches its own coroutine and returns at once; navigation waits until
    // refreshBookPermissions returns.
    scope.launch {
        withContext(Dispatchers.IO) { refreshBookPermissions() }
        onNavigate(SCORE_STATISTICS_ROUTE, emptyMap())
    }
}

@Composable
private fun ScoreHeader(score: Double) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 25.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_shop_score_star),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        // Shown as the shop home's score badge shows it.
        Text(
            text = score.toInt().toString() + "分",
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(28f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ScoreSection(
    title: String,
    items: List<ScoreItemModel>,
    actionText: String = "",
    onAction: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Only the cars section passes actionText, so the other two sections show no link.
            if (actionText.isNotEmpty()) {
                Text(
                    text = actionText,
                    modifier = Modifier.clickable { onAction() },
                    color = colorResource(R.color.colorPrimary),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
        // A divider sits above each item; an empty list leaves only the header row.
        items.forEach { item ->
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            ScoreItemRow(item)
        }
    }
}

@Composable
private fun ScoreItemRow(item: ScoreItemModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name,
                color = colorResource(R.color.color_454545),
                fontSize = displayService.getFontSize(14f).sp,
            )
            // The tip line is dropped when blank, so the row keeps just its name.
            if (item.tip.isNotBlank()) {
                Text(
                    text = item.tip,
                    modifier = Modifier.padding(top = 3.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        Text(
            text = scoreText(item.score) + "分",
            color = colorResource(R.color.colorPrimary),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// A whole score shows without its ".0".
private fun scoreText(score: Double): String =
    if (score % 1.0 == 0.0) score.toLong().toString() else score.toString()

/**
 * The items come with the shop's score: the shop's score request (`stores/getScore`, as ShopService.getShopScore
 * sends it) answers both, the score read as ShopService reads it, and the todays, cars and shops lists. Chosen: no
 * file names another request for them; the role goes with the request as isRoot.
 */
internal suspend fun requestScoreData(
    shopId: Int,
    isRootShop: Boolean,
    logger: Logger,
): ScorePayload {
    // Built without a score, so it carries ScorePayload's default score on every early return.
    val empty = ScorePayload(emptyList(), emptyList(), emptyList())
    val userId = userService.runtimeUserId
    // No request goes out without a positive user id and shop id.
    if (userId <= 0L || shopId <= 0) return empty
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            "stores/getScore",
            mapOf(
                "userId" to userId,
                "storeId" to shopId,
                "isRoot" to isRootShop,
            ),
        )
        // Any code other than 200, including a missing one, gives the empty payload.
        if (response["code"].asInt() != 200) return empty
        val data = response["data"].asMap().orEmpty()
        ScorePayload(
            todays = data["todays"].toScoreItems(),
            cars = data["cars"].toScoreItems(),
            shops = data["shops"].toScoreItems(),
            score = shopService.extractShopScoreOrNull(response["data"]) ?: 0.0,
        )
    } catch (error: Exception) {
        // The error is only logged; the page then shows empty lists and the payload's default
        // score.
        logger.warn("[ShopManageScore] requestScoreData error", error.message)
        empty
    }
}

/**
 * A value that is not a list of maps gives no items. In each row the score is parsed or set to
 * 0.0.
 */
private fun Any?.toScoreItems(): List<ScoreItemModel> =
    asMapListOrNull().orEmpty().map { row ->
        ScoreItemModel(
            name = row["name"].asString(),
            score = row["score"].asScoreDoubleOrNull() ?: 0.0,
            tip = row["tip"].asString(),
        )
    }
