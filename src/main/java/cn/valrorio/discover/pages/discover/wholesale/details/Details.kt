/*
 * Shows one wholesale car: a horizontal strip of pictures plus an optional video, a title and
 * price card, and a card of basic facts, with a contact bar pinned at the bottom. Route params are
 * parsed once into a WholesaleRouteState. That state keys the car state, the load effect and the
 * disposable, so new params restart all three together. The car map from the route is drawn first
 * and is swapped for the server copy when a non-empty one loads. WholesaleDetailsScrollCache keeps
 * the scroll offset per car id: opening chat saves it, going back clears it, and the page reads it
 * when it is created.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import coil.compose.AsyncImage

/**
 * Only the detail-load failure in the page writes through this logger.
 */
private val logger = Logger("WholesaleDetailsPage")

/**
 * Wholesale car details: the car's pictures, price and basic facts, read again from the server by
 * the route's id. Leaving fires the route's return event (ReturnEventDisposable) so the list can
 * mark the car it opened.
 */
@Composable
fun DiscoverWholesaleDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The only use here is handing it to ReturnEventDisposable. rememberCoroutineScope cancels
    // this scope when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so a params map with different contents builds a new route state. That in
    // turn resets the car, restarts the load effect and re-registers the disposable.
    val routeState = remember(params) { params.toWholesaleRouteState() }
    // Keyed on routeState, so a new route drops any server copy loaded for the previous one and
    // starts again from the route's car.
    val car = remember(routeState) { mutableStateOf<Map<String, Any?>>(routeState.car) }
    // Kept as state, not a plain Int. The effect sets it after the visit call returns, and
    // ReturnEventDisposable, registered earlier, gets this holder rather than the value 0 it had
    // at registration.
    val pageVisitId = remember { mutableIntStateOf(0) }
    // rememberScrollState uses this initial offset only when the state is first created, so later
    // recompositions do not jump back to the cached value.
    val scrollState = rememberScrollState(WholesaleDetailsScrollCache.take(routeState.id))

    // Restarts on each new routeState, and the running load for the old route is cancelled.
    LaunchedEffect(routeState) {
        // The route's car shows at once; the server copy replaces it when it arrives.
        if (routeState.id > 0L) {
            // An id of zero or below skips the fetch, and the route's car stays. A failure or an
            // empty map also leaves the current car in place.
            runCatching { loadNextCarDetails(routeState) }
                .onSuccess { details -> if (details.isNotEmpty()) car.value = details }
                .onFailure { error -> logger.error("[WholesaleDetailsPage] load details error", error.message) }
        }
        // Runs after the detail load, whether it succeeded or not. A failed visit call stores 0,
        // the same as the starting value.
        pageVisitId.intValue = runCatching { visitSharePage() }.getOrDefault(0)
    }

    // Keyed like the load effect, so switching routes disposes the previous route's handler before
    // registering a new one.
    DisposableEffect(routeState) {
        ReturnEventDisposable(routeState, pageVisitId, scope)
    }

    // Read once per composition, so every section below draws from the same snapshot of the car
    // map.
    val details = car.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // Back clears this id's saved offset, while the contact bar saves it. Only the chat path
        // keeps the position for the return.
        NavBar(
            title = "车辆详情",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = {
                WholesaleDetailsScrollCache.clear(routeState.id)
                onBack()
            },
        )
        // weight(1f) gives this scroll area all the height between the NavBar and the contact bar,
        // so the bar stays fixed at the bottom.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState)) {
            val images = details.detailImages()
            // With no pictures and no video, the whole white strip is left out instead of showing
            // an empty row.
            if (images.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
                        .horizontalScroll(rememberScrollState()).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Every entry, the video one included, is drawn as a 160×120dp cropped image
                    // taken from its displayUrl.
                    images.forEach { image ->
                        AsyncImage(
                            model = image.displayUrl,
                            contentDescription = null,
                            modifier = Modifier.size(width = 160.dp, height = 120.dp).clip(RoundedCornerShape(4.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                Text(
                    text = details["carSystem"].asString(),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shown with a prefix and a 万 suffix. For example, "12.5" is shown as "批发价 12.5万".
                // A blank price hides the line.
                val price = details["wholesalePrice"].asString()
                if (price.isNotBlank()) {
                    Text(
                        text = "批发价 ${price}万",
                        modifier = Modifier.padding(top = 8.dp),
                        color = colorResource(R.color.color_C40000),
                        fontSize = displayService.getFontSize(18f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The first padding comes before background, so it sits outside the white card. This
            // leaves a 10dp strip of the grey page colour above it.
            Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                Text(
                    text = "基本信息",
                    modifier = Modifier.padding(bottom = 5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only rows with a non-blank value are drawn, in the fixed order basicInfoRows
                // builds.
                details.basicInfoRows().forEach { row -> BasicInfoRow(row) }
            }
        }
        // The bar appears only when the route is not a send-car one and the car carries a user
        // map. That user map becomes the chat target.
        if (!routeState.sendCar && details["user"].asMap() != null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_C40000))
                    .clickable {
                        // Saved before navigating so the page can restore this offset when it is
                        // created again for the same id.
                        WholesaleDetailsScrollCache.save(routeState.id, scrollState.value)
                        // Passes the whole current car map: the server copy if it has loaded,
                        // otherwise the route's car.
                        onNavigate("pages/msg/chat/chat", mapOf("type" to "聊天", "target" to details["user"].asMap(), "car" to details))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "联系卖家", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
            }
        }
    }
}

@Composable
private fun BasicInfoRow(row: WholesaleBasicInfoRow) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(
            text = row.label,
            modifier = Modifier.width(row.labelWidth.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
        )
        Text(
            text = row.value,
            modifier = Modifier.padding(start = row.valueMarginLeft.dp),
            color = colorResource(if (row.highlight) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = if (row.multiline) Int.MAX_VALUE else 1,
        )
    }
}

/**
 * Entries of the route's car with null values are dropped. The id comes from the route's "id", and
 * the car's own "id" is the fallback given to asLong. A blank "from" becomes "全国批发".
 */
private fun Map<String, Any?>.toWholesaleRouteState(): WholesaleRouteState {
    val car = this["car"].asMap().orEmpty()
    return WholesaleRouteState(
        car = car.filterValues { it != null }.mapValues { it.value!! },
        id = this["id"].asLong(car["id"].asLong()),
        sendCar = this["sendCar"].asBoolean(),
        from = this["from"].asString().ifBlank { "全国批发" },
        toSignature = this["tosignature"].asString(),
        published = this["published"].asString(),
        returnEvent = this["returnEvent"].asString(),
    )
}

// Pictures of carImg (or carImage) in order, then the video with its snapshot frame as preview.
private fun Map<String, Any?>.detailImages(): List<DetailImageItem> {
    // carImage is read only when carImg yields no URLs, so the two are never merged.
    val pictures = (this["carImg"].imageUrls().ifEmpty { this["carImage"].imageUrls() }).map { DetailImageItem(url = it) }
    val video = this["carVideo"].asString()
    // The video entry holds the same address in both url and videoUrl and always comes last.
    return if (video.isBlank()) pictures else pictures + DetailImageItem(url = video, type = "video", videoUrl = video)
}

/**
 * A value that is not a map gives an empty list. Items in "list" may be maps with a "url" or plain
 * strings, and blank results are dropped.
 */
private fun Any?.imageUrls(): List<String> {
    val map = asMap() ?: return emptyList()
    val list = map["list"].asListValue().map { item -> item.asMap()?.get("url").asString().ifBlank { item.asString() } }
    // When "list" gives nothing, "first" is used. For example, {list: [], first: "x"} gives ["x"],
    // and a blank "first" gives an empty list.
    return list.filter { it.isNotBlank() }.ifEmpty { listOf(map["first"].asString()).filter { it.isNotBlank() } }
}

// Rows with no value are left out.
private fun Map<String, Any?>.basicInfoRows(): List<WholesaleBasicInfoRow> = listOf(
    WholesaleBasicInfoRow("首次上牌", this["firstLicenceDate"].asString()),
    WholesaleBasicInfoRow("表显里程", this["vehicleMileage"].asString()),
    WholesaleBasicInfoRow("车辆所在", this["carLocation"].asString()),
    WholesaleBasicInfoRow("排放标准", this["environmentalStandard"].asString()),
    WholesaleBasicInfoRow("车架号", this["carVIN"].asString()),
    WholesaleBasicInfoRow("批发截止", this["endTime"].asString(), highlight = true),
    WholesaleBasicInfoRow("车况说明", this["wholesaleRemarks"].asString(), multiline = true),
).filter { it.value.isNotBlank() }
