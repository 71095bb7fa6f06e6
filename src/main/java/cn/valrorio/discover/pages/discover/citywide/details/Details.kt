/*
 * Shows one citywide car's details and brings them up to date from the server. The page first
 * draws the car carried by the route. A single effect then fetches fresh details, price info, the
 * latest evaluation and a visit id, in that order, and each step falls back to a default when it
 * fails. A dispose hook reports leaving the page with that visit id. Every route away goes through
 * navigate, which stores the scroll position in CitywideDetailsScrollCache, and the back button
 * clears it. Private helpers turn the car map into gallery items and info rows, and run the share
 * and detection report requests with a loading indicator around each.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideEvaluationCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeUserCard
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwStrings
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tagged CitywideDetailsPage; the fetch failures below are logged through it with only the error
 * message.
 */
private val logger = Logger("CitywideDetailsPage")

/**
 * Route names passed to navigate; the last two live under the citywide section's own path.
 */
private const val CHAT_ROUTE = "pages/msg/chat/chat"
private const val VIDEO_ROUTE = "pages/common/video/video"
private const val WEBPAGE_ROUTE = "pages/common/webpage/webpage"
private const val KAOPU_ROUTE = "pages/discover/citywide/kaopu/kaopu"
private const val FUWU_ROUTE = "pages/discover/citywide/fuwu/fuwu"

/**
 * Citywide car details: the car of the citywide list read again from the server by the route's id
 * (the route's car shows until then), its pictures, prices, basic facts and detection report, the
 * seller with the latest of the seller's integrity and service evaluations, sharing and a chat
 * with the seller.
 */
@Composable
fun DiscoverCitywideDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Tied to this composition, so the share and report requests launched in it end when the page
    // leaves.
    val scope = rememberCoroutineScope()
    // Recomputed only when the params map changes; the states keyed on route below start over
    // along with it.
    val route = remember(params) { citywideRouteData(params) }
    val routeCar = remember(route) { route.cwMap("car") }
    // Reads id from the route and passes the route car's id as the second argument. It is not
    // remembered, so it is worked out again from the same remembered maps on each recomposition.
    // Only a value above zero makes the effect ask the server.
    val id = route.cwLong("id", routeCar.cwLong("id"))
    // Starts as the route's car, so the page has something to show before the fetch. Only a
    // non-empty server result replaces it.
    val car = remember(route) { mutableStateOf(routeCar) }
    val priceInfo = remember(route) { mutableStateOf(CitywidePriceInfo()) }
    val evaluate = remember(route) { mutableStateOf<Map<String, Any>>(emptyMap()) }
    // 0 means no visit has been recorded; the dispose hook reports a leave only for a positive id.
    val pageVisitId = remember { mutableIntStateOf(0) }
    // The preview dialog is open exactly while this list is non-empty, and dismissing the dialog
    // empties it.
    val previewImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val previewIndex = remember { mutableIntStateOf(0) }
    // Taken once: a position saved on the way out is not taken again by a later recomposition.
    val savedScroll = remember(id) { CitywideDetailsScrollCache.take(id) }
    val scrollState = rememberScrollState(savedScroll)

    // The steps run one after another. Price info and the evaluation both read car.value, so they
    // see the server's car when the fetch succeeded and the route's car otherwise.
    LaunchedEffect(id) {
        // With neither a positive id nor any route car there is nothing to show, so the page shows
        // a toast and closes.
        if (id <= 0L && routeCar.isEmpty()) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        if (id > 0L) {
            // A failed fetch is logged and becomes null, which leaves the route car in place.
            val details = runCatching { fetchCarDetails(userService.runtimeUserId, id) }
                .onFailure { error -> logger.error("[CitywideDetailsPage] load details error", error.message) }
                .getOrNull()
            // Dropping the null values first is what lets the map be treated as Map<String, Any>.
            @Suppress("UNCHECKED_CAST")
            val loaded = details?.filterValues { it != null } as Map<String, Any>?
            if (!loaded.isNullOrEmpty()) car.value = loaded
        }
        // On failure, a default CitywidePriceInfo is used in its place.
        priceInfo.value = runCatching { loadCitywidePriceInfo(car.value) }.getOrDefault(CitywidePriceInfo())
        // Only the first evaluate in the response is kept. A failure or an empty list leaves the
        // map empty, which hides the evaluation card.
        @Suppress("UNCHECKED_CAST")
        val latest = runCatching { fetchCitywideEvaluates(car.value) }.getOrNull()?.evaluates?.firstOrNull() as Map<String, Any>?
        evaluate.value = latest.orEmpty()
        // A failed report leaves 0, so no leave report is sent later.
        pageVisitId.intValue = runCatching { visitCarSharePage() }.getOrDefault(0)
    }

    // Keyed on id, so a new id disposes the old effect first, and that reports the leave for the
    // visit recorded so far.
    DisposableEffect(id) {
        onDispose {
            // The page's scope ends with it, so the leave report runs in its own.
            val visitId = pageVisitId.intValue
            // Launched in a fresh IO scope and not awaited, so leaving the page does not wait for
            // it; a failed leave report is dropped silently.
            if (visitId > 0) CoroutineScope(Dispatchers.IO).launch { runCatching { leaveCarSharePage(visitId) } }
        }
    }

    // Every route away from the page keeps the scroll position for the way back.
    val navigate = { name: String, args: Map<String, Any?> ->
        CitywideDetailsScrollCache.save(id, scrollState.value)
        onNavigate(name, args)
    }
    val details = car.value
    val seller = details.cwMap("from")
    // The gallery items are rebuilt from the current car on each recomposition.
    val images = details.detailImages()
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Back clears the saved position, so the next visit to this car starts at the top; only
        // routes taken through navigate keep the position.
        NavBar(
            title = "车辆详情",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            rightText = "分享",
            rightTextColor = CitywideTradeRed,
            onBackClick = {
                CitywideDetailsScrollCache.clear(id)
                onBack()
            },
            onRightClick = { shareCar(scope, details, images) },
        )
        // weight(1f) gives the scroll area all the height left between the nav bar and the bottom
        // actions.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState)) {
            if (images.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
                        .horizontalScroll(rememberScrollState()).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Video items are left out, so preview indexes count only pictures.
                    val pictures = images.filter { it.type != "video" }.map { it.url }
                    images.forEach { image ->
                        AsyncImage(
                            model = image.displayUrl,
                            contentDescription = null,
                            modifier = Modifier.size(width = 160.dp, height = 120.dp).clip(RoundedCornerShape(4.dp))
                                .clickable {
                                    // A video tile opens the video page with its play url instead
                                    // of the preview.
                                    if (image.type == "video") {
                                        navigate(VIDEO_ROUTE, mapOf("url" to image.playUrl))
                                    } else {
                                        previewImages.value = pictures
                                        // Example: with pictures a, b and c, tapping b opens the
                                        // preview at index 1. A url that appears twice opens at
                                        // its first occurrence.
                                        previewIndex.intValue = pictures.indexOf(image.url)
                                    }
                                },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // Draws from the current car and whatever price info the effect has loaded so far.
            CitywidePriceBlock(details, priceInfo.value)
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                Text(
                    text = "基本信息",
                    modifier = Modifier.padding(bottom = 5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
                details.basicInfoRows().forEach { row -> BasicInfoRow(row) }
            }
            // Trimmed so a token made only of spaces shows no report entry, and the url built from
            // it carries no stray blanks.
            val token = details.cwText("detectionReport").trim()
            if (token.isNotBlank()) {
                ReportEntryRow(CitywideReportEntry(R.drawable.report_tip, "车辆检测报告") { openDetectionReport(scope, token, navigate) })
            }
            // The seller block shows only for a seller with a positive userId; the bottom actions
            // below use the same check.
            if (seller.cwLong("userId") > 0L) {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    CitywideTradeUserCard(seller, onScoreClick = {
                        navigate(KAOPU_ROUTE, mapOf("title" to "TA的靠谱评分", "applier" to seller))
                    })
                    Row(
                        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
                            .clickable { navigate(FUWU_ROUTE, mapOf("applier" to seller)) }
                            .padding(horizontal = 15.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("诚信服务评价", modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                        Text("查看全部 ›", color = colorResource(R.color.color_969696), fontSize = displayService.getFontSize(13f).sp)
                    }
                    if (evaluate.value.isNotEmpty()) {
                        // Pictures inside the evaluation open the same preview dialog at the
                        // tapped index.
                        CitywideEvaluationCard(evaluate.value, "诚信服务") { urls, index ->
                            previewImages.value = urls
                            previewIndex.intValue = index
                        }
                    }
                }
            }
        }
        if (seller.cwLong("userId") > 0L) {
            CitywideTradeBottomActions(primaryText = "联系TA", onPrimary = {
                // Chatting with oneself is refused, as on the market details page.
                if (seller.cwLong("userId") == userService.runtimeUserId) {
                    Uni.showToast("不能和自己私聊")
                } else {
                    // The chat page receives the seller and the whole current car map.
                    navigate(CHAT_ROUTE, mapOf("type" to "聊天", "target" to seller, "car" to details))
                }
            })
        }
    }
    // Drawn outside the Column, so it lies over the whole page.
    if (previewImages.value.isNotEmpty()) {
        ImagePreviewDialog(previewImages.value, previewIndex.intValue) { previewImages.value = emptyList() }
    }
}

// The colleague and hall prices of the list's row, then the model's new car, guide price and tax.
@Composable
private fun CitywidePriceBlock(car: Map<String, Any>, priceInfo: CitywidePriceInfo) {
    // The title falls back to truckType when carSystem is blank, the same rule the list row uses.
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
        Text(
            text = car.cwText("carSystem").ifBlank { car.cwText("truckType") },
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
        // Example: colleaguePrice 12.5 with a blank hallPrice gives one line, 同行价 12.5万. Unlike
        // the list row, both prices show when both are set.
        val prices = listOf(
            car.cwText("colleagueMode").ifBlank { "同行价" } to car.cwText("colleaguePrice"),
            "展厅价" to car.cwText("hallPrice"),
        ).filter { it.second.isNotBlank() }
        prices.forEach { (label, price) ->
            Text(
                text = "$label ${price}万",
                modifier = Modifier.padding(top = 8.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Only prices above zero show, each with two decimals; for example 8.5 shows as 8.50万.
        listOf(
            "新车价" to priceInfo.newCarPrice,
            "新车指导价" to priceInfo.zhidaojia,
            "购置税" to priceInfo.carTax,
        ).filter { it.second > 0.0 }.forEach { (label, price) ->
            Text(
                text = "$label ${"%.2f".format(price)}万",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
            )
        }
    }
}

/**
 * The label width and the value margin come from the row itself rather than being fixed here.
 */
@Composable
private fun BasicInfoRow(row: CitywideBasicInfoRow) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(
            text = row.label,
            modifier = Modifier.width(row.labelWidth.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
        )
        // A highlighted row draws its value in the red colour resource instead of black.
        Text(
            text = row.value,
            modifier = Modifier.padding(start = row.valueMarginLeft.dp),
            color = colorResource(if (row.highlight) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
}

@Composable
private fun ReportEntryRow(entry: CitywideReportEntry) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = entry.onClick).padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn at a fixed 45 by 13 dp, the same size as the badge in the list row.
        Image(painter = painterResource(entry.icon), contentDescription = null, modifier = Modifier.size(45.dp, 13.dp))
        Text(
            text = entry.title,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
        )
        Text(text = "›", color = colorResource(R.color.color_969696), fontSize = 22.sp)
    }
}

// Pictures of carImg in order ({list, first}, a list of urls or maps, or one url), then the video.
private fun Map<String, Any>.detailImages(): List<DetailImageItem> {
    val image = this["carImg"]
    val map = image.asMap()
    // Uses the list entry when carImg is a map, and carImg itself as the list otherwise. Each
    // element gives its url when it is a map and its own string otherwise, and blank results drop
    // out. Example: {list: [{url: a}, b], first: c} gives a and b; if no list entry yields a url,
    // first gives c.
    val list = (if (map != null) map["list"] else image).asListValue()
        .map { item -> item.asMap()?.get("url").asString().ifBlank { item.asString() } }
        .filter { it.isNotBlank() }
        .ifEmpty { listOf(map?.get("first").asString().ifBlank { image.asString() }).filter { it.isNotBlank() } }
    val pictures = list.map { DetailImageItem(url = it) }
    val video = cwText("carVideo")
    // The video is appended last, so each picture's position matches the pictures list used by the
    // preview.
    return if (video.isBlank()) pictures else pictures + DetailImageItem(url = video, type = "video", videoUrl = video)
}

// Rows with no value are left out.
private fun Map<String, Any>.basicInfoRows(): List<CitywideBasicInfoRow> = listOf(
    CitywideBasicInfoRow("首次上牌", cwText("firstLicenceDate")),
    CitywideBasicInfoRow("表显里程", cwText("vehicleMileage").let { if (it.isBlank()) it else "${it}万公里" }),
    CitywideBasicInfoRow("车辆所在", listOf(cwText("carProvince"), cwText("carLocation")).filter { it.isNotBlank() }.distinct().joinToString(" ")),
    CitywideBasicInfoRow("排放标准", cwText("environmentalStandard")),
    CitywideBasicInfoRow("变速箱", cwText("carGearbox")),
    CitywideBasicInfoRow("燃料类型", cwText("carMotor")),
    CitywideBasicInfoRow("座位数", cwText("zuowei").let { if (it.isBlank()) it else "${it}座" }),
    CitywideBasicInfoRow("车身颜色", cwStrings("outColor").joinToString(" ").ifBlank { cwText("carColor") }),
).filter { it.value.isNotBlank() }

/**
 * Runs in the page scope behind a loading indicator; the token request uses the current user and
 * the car's id.
 */
private fun shareCar(scope: CoroutineScope, car: Map<String, Any>, images: List<DetailImageItem>) {
    scope.launch {
        Uni.showLoading("请稍候...")
        // Any failure leaves an empty map, which becomes a blank href below.
        val data = runCatching { fetchShareCarToken(userService.runtimeUserId, car.cwLong("id")) }
            .onFailure { error -> logger.error("[CitywideDetailsPage] share token error", error.message) }
            .getOrNull()?.get("data").asMap().orEmpty()
        // Hidden before the checks that follow, so the indicator closes whatever the outcome.
        Uni.hideLoading()
        // The server's title and picture win; the car's own are the fallbacks.
        val shareData = CitywideShareData(
            href = data["href"].asString(),
            title = data["title"].asString().ifBlank { car.cwText("carSystem") },
            summary = data["summary"].asString(),
            imageUrl = data["imageUrl"].asString().ifBlank { images.firstOrNull()?.displayUrl.orEmpty() },
        )
        // Without an href there is nothing to share, whether the request failed or the server sent
        // none.
        if (shareData.href.isBlank()) {
            Uni.showFailToast("分享失败，请稍后再试")
            return@launch
        }
        // WeChat is the only share target used here.
        shareService.share(SharePlatform.WECHAT, shareData.toShareContent())
    }
}

// The report is checked first (a deleted report has no data), then opened in its H5 page by the
// token, the page the shop's car details opens for it.
private fun openDetectionReport(scope: CoroutineScope, token: String, navigate: (String, Map<String, Any?>) -> Unit) {
    // Uses the same loading pattern as sharing. navigate is the page's wrapper, so opening the
    // report also saves the scroll position.
    scope.launch {
        Uni.showLoading("请稍候...")
        val response = runCatching { fetchDetectionReport(token) }
            .onFailure { error -> logger.error("[CitywideDetailsPage] detection report error", error.message) }
            .getOrNull()
        Uni.hideLoading()
        // A null response means the request failed, and a response without a data map means the
        // report is gone. Only in the remaining case is the page opened, with the token in its
        // query.
        when {
            response == null -> Uni.showFailToast("网络异常，请稍候重试")
            response["data"].asMap() == null -> Uni.showToast("该链接已被删除！")
            else -> navigate(WEBPAGE_ROUTE, mapOf("title" to "车辆检测报告", "url" to "https://www.autoshop.example/h5/detection-report/index.html?token=$token"))
        }
    }
}
