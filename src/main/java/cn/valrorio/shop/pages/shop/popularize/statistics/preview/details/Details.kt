/*
 * Renders a customer's browsing-track page: a header with the customer's portrait, nickname and a
 * revisit button, then a pull-to-refresh, paged list of preview records with a load-more footer
 * and a back-to-top button. The page composable keeps a remembered PreviewDetailsState and reads
 * customer, list, refreshing, loadingMore and isLastPage from it. It calls initPage when params
 * change, loadMore when the list nears its end, refresh on pull and onVisitClick on a header tap.
 * Below the composables, helpers split car system names into two display lines and resolve
 * relative image paths. Other helpers dig a customer out of route values given as maps,
 * JSONObjects or JSON strings, coercing loose values to text and longs.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.services.CustomerPreviewRecord
import cn.valrorio.shop.services.CustomerPreviewRecordCar
import coil.compose.AsyncImage
import java.util.LinkedHashMap
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Prefix that toImageUrl prepends to any non-blank path that does not start with an http or https
 * scheme.
 */
private const val IMAGE_HOST = "https://download.shop.example/img/"

private const val DEFAULT_PORTRAIT_URL = "https://www.shop.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

@Composable
fun ShopPopularizeStatisticsPreviewDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered for the lifetime of this composition, so recomposition keeps the loaded list and
    // flags, while leaving the screen discards them.
    val state = remember { PreviewDetailsState() }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val appContext = LocalContext.current

    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // pixel. For example, the first item scrolled by 99 px hides the button, 100 px shows it, and
    // any first visible index above 0 shows it.
    val showBackTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100 }
    }

    // Keyed on params, so a new params map runs initPage again, while recomposition with the same
    // map does not.
    LaunchedEffect(params) { state.initPage(params) }
    // Reports whether the list has been scrolled to within two items of its end
    LaunchedEffect(listState) {
        // With 20 items the value turns true once index 18 is visible. The footer and the empty
        // placeholder count as items, so an empty list (one placeholder, index 0 visible) also
        // yields true. distinctUntilChanged limits loadMore to one call per false-to-true change.
        // When a page grows the total, the value drops back to false until the new end is reached.
        snapshotFlow {
            val total = listState.layoutInfo.totalItemsCount
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            total > 0 && lastVisible >= total - 2
        }.distinctUntilChanged().collect { reachEnd -> if (reachEnd) state.loadMore() }
    }
    DisposableEffect(Unit) { onDispose { } }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Hides any loading indicator shown through Uni before leaving, so it does not stay on
        // screen after the page is gone.
        NavBar(
            title = "客户轨迹",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            titleColor = colorResource(R.color.color_333333),
            backIconColor = colorResource(R.color.color_333333),
            onBackClick = {
                Uni.hideLoading()
                onBack()
            }
        )
        // The click launches onVisitClick in the page's coroutine scope, so the suspend work is
        // cancelled if the page leaves composition.
        PreviewCustomerHeader(
            customer = state.customer,
            onClick = { coroutineScope.launch { state.onVisitClick(appContext) } }
        )
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // The spinner follows state.refreshing, and refresh runs as a coroutine in the page
            // scope.
            Refresher(
                refreshing = state.refreshing,
                onRefresh = { coroutineScope.launch { state.refresh() } },
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
                    state = listState
                ) {
                    // An empty list shows only the placeholder, with no footer, even while a load
                    // is running.
                    if (state.list.isEmpty()) {
                        item { PreviewEmptyRecord() }
                    } else {
                        // Keys join id and index, so records sharing an id still get distinct
                        // keys. A record's key changes if items are inserted before it.
                        itemsIndexed(
                            items = state.list,
                            key = { index, item -> "${item.id}_$index" }
                        ) { _, item -> PreviewDetailsRecordItem(record = item) }
                        // The footer item exists only while a page is loading or once the last
                        // page is reached.
                        if (state.loadingMore || state.isLastPage) {
                            item {
                                PreviewLoadMoreFooter(
                                    loadingMore = state.loadingMore,
                                    isLastPage = state.isLastPage
                                )
                            }
                        }
                    }
                }
            }
            if (showBackTop) {
                // Remembered inside the if, so a new source is created each time the button
                // reappears.
                val interactionSource = remember { MutableInteractionSource() }
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .alpha(0.8f)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Jumps to the top without animation.
                            coroutineScope.launch { listState.scrollToItem(0) }
                        }
                )
            }
        }
    }
}

@Composable
private fun PreviewCustomerHeader(
    customer: PreviewCustomer,
    onClick: () -> Unit
) {
    // With indication off, pressing is shown only by swapping the row background to color_pressed.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    val bgColor = if (pressed) R.color.color_pressed else R.color.color_FFFFFF
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .background(colorResource(bgColor))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f).padding(start = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = customer.portraitUrl(),
                contentDescription = null,
                modifier = Modifier.size(45.dp).clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = customer.nickname,
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(18.0f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(21.0f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Adds a hint line under the nickname when noValidVisitApp reports true for this
                // customer.
                if (customer.noValidVisitApp()) {
                    Text(
                        text = "(无法获取该客户昵称)",
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(10.0f).sp
                    )
                }
            }
        }
        VisitAppButton(customer = customer)
    }
}

@Composable
private fun VisitAppButton(customer: PreviewCustomer) {
    // Checks run in the order WeChat, Douyin, Kuaishou, and title uses the same order, so the icon
    // and the text always name the same platform.
    val icon = when {
        customer.showWx() -> R.drawable.weixin2
        customer.showDy() -> R.drawable.douyin3
        customer.showKs() -> R.drawable.kuaishou_icon
        else -> 0
    }
    val title = when {
        customer.showWx() -> "点击微信回访"
        customer.showDy() -> "点击抖音回访"
        customer.showKs() -> "点击快手回访"
        else -> ""
    }
    // When no platform matches, icon is 0 and title is blank, so nothing is drawn and the header
    // row ends after the name column.
    if (icon == 0 || title.isBlank()) return
    Column(
        modifier = Modifier.padding(end = 15.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(10.0f).sp
        )
    }
}

@Composable
internal fun PreviewDetailsRecordItem(record: CustomerPreviewRecord) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 15.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The date neither wraps nor ellipsizes, so a date longer than its 52% share is cut
            // off. The content beside it ellipsizes instead.
            Text(
                text = record.date,
                modifier = Modifier.weight(0.52f).padding(start = 15.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13.0f).sp,
                softWrap = false,
                maxLines = 1
            )
            Text(
                text = record.content,
                modifier = Modifier.weight(0.48f).padding(end = 15.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The car row appears only when the record carries a car.
        record.car?.let { car ->
            PreviewRecordCarRow(car = car)
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 15.dp),
            thickness = 1.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
    }
}

@Composable
private fun PreviewRecordCarRow(car: CustomerPreviewRecordCar) {
    // Recomputed on every recomposition of the row, since it is not remembered.
    val carText = carSystemText(car)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.weight(0.4f),
            contentAlignment = Alignment.CenterEnd
        ) {
            // A blank path becomes null, so AsyncImage shows the fallback drawable instead of
            // requesting an empty URL.
            AsyncImage(
                model = car.firstImg.toImageUrl().takeIf { it.isNotBlank() },
                contentDescription = null,
                modifier = Modifier.width(60.dp).height(45.dp).clip(RoundedCornerShape(5.dp)),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier.weight(0.6f).padding(start = 10.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = carText.name1,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                lineHeight = getDisplayService().getFontSize(16.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = carText.name2,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                lineHeight = getDisplayService().getFontSize(16.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
internal fun PreviewEmptyRecord() {
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 190.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无记录",
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(13.0f).sp
        )
    }
}

@Composable
private fun PreviewLoadMoreFooter(loadingMore: Boolean, isLastPage: Boolean) {
    // Returns without drawing when neither flag is set, matching the caller's own check.
    if (!loadingMore && !isLastPage) return
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (loadingMore) "正在拼命拉取..." else "-- 没有更多了，以上是最近一年内的消息通知 --",
            color = colorResource(R.color.color_C4C4C4),
            fontSize = getDisplayService().getFontSize(12.0f).sp
        )
    }
}

// Splits a car system name around "款" into a series line and a "year款 model" line
private fun carSystemText(car: CustomerPreviewRecordCar): DetailsCarSystemText {
    // Without "款" the whole name goes to name1, and name2 keeps whatever default
    // DetailsCarSystemText gives it.
    if (!car.carSystem.contains("款")) return DetailsCarSystemText(name1 = car.carSystem)
    val carNameList = car.carSystem.split("款")
    // Trace "奥迪A4L 2020款 40 TFSI 时尚型": the parts are "奥迪A4L 2020" and " 40 TFSI 时尚型". The first
    // part has 10 chars, so dropping the last 4 gives "奥迪A4L " with its trailing space. A first
    // part of 4 chars or fewer gives an empty name1.
    val carName1 = carNameList.getOrElse(0) { "" }.let { value ->
        if (value.length > 4) value.dropLast(4) else ""
    }
    // A name like "X 2019款改款 Y" splits into "X 2019", "改" and " Y". The lone "改" part is rejoined
    // as "改款 Y". Only the third part is kept, so any further "款" pieces are dropped.
    val carName2Temp = carNameList.getOrElse(1) { "" }.let { value ->
        if (value == " 改" || value == "改") "改款${carNameList.getOrElse(2) { "" }}" else value
    }
    // Takes the last four chars of the first part as the year and appends "款 ". In the trace above
    // this gives "2020款 ", and with " 40 TFSI 时尚型" the result has two spaces.
    val carName2 = carNameList.getOrElse(0) { "" }.let { value ->
        (if (value.length >= 4) value.takeLast(4) else value) + "款 "
    }
    // Names containing a price drop their last space-separated part
    val normalizedName2 = if (carName2Temp.contains("万")) {
        // For " 1.5T 豪华型 12.98万" the tokens are 1.5T, 豪华型 and 12.98万, and dropping the last leaves
        // "1.5T 豪华型". The last token is dropped wherever "万" appears. A single token leaves
        // nothing, so the trimmed text is kept whole.
        val nameList = carName2Temp.trim().split(" ").filter { it.isNotBlank() }.dropLast(1)
        if (nameList.isNotEmpty()) carName2 + nameList.joinToString(" ") else carName2 + carName2Temp.trim()
    } else {
        carName2 + carName2Temp
    }
    return DetailsCarSystemText(name1 = carName1, name2 = normalizedName2)
}

// Looks for customer fields in the value itself, then in a few nested keys, up to depth 4
internal fun parseCustomerFromValue(value: Any?, depth: Int = 0): PreviewCustomer? {
    // Depths 0 through 4 are searched, so at most five nesting levels are tried.
    if (depth > 4) return null
    val map = asRouteMap(value) ?: return null
    val direct = toPreviewCustomer(map)
    // A map counts as a customer if any field is set. A tid of 0 or below counts as unset, so a
    // map holding only a negative tid falls through to the nested keys.
    if (direct.tid > 0L || direct.nickname.isNotBlank() || direct.portraitUrl.isNotBlank() || direct.platform.isNotBlank()) {
        return direct
    }
    // Keys are tried in this fixed order, and the first hit wins. For
    // {"data":{"customer":{"tid":"12"}}}, the root fields and "customer" give nothing, so "data"
    // is tried. Its own "customer" then yields tid 12 at depth 2.
    listOf("customer", "item", "record", "data").forEach { key ->
        val nested = parseCustomerFromValue(map[key], depth + 1)
        if (nested != null) return nested
    }
    return null
}

/**
 * customerTid is used only when tid is absent or unparseable. A tid of 0 or "0" parses to 0 and
 * suppresses the fallback.
 */
private fun toPreviewCustomer(map: Map<String, Any?>): PreviewCustomer = PreviewCustomer(
    tid = map["tid"].asLong(map["customerTid"].asLong()),
    nickname = map["nickname"].asText(),
    portraitUrl = map["portraitUrl"].asText(),
    platform = map["platform"].asText()
)

// Relative image paths are resolved against the image host
internal fun String.toImageUrl(): String {
    // A blank input gives "", which the car image turns into null.
    if (isBlank()) return ""
    return if (!startsWith("https://") && !startsWith("http://")) IMAGE_HOST + this else this
}

/**
 * Keys are stringified with toString, and if two keys stringify alike, the later entry wins.
 * Strings are parsed only when their trimmed form starts with "{", and malformed JSON yields null
 * instead of throwing. Any other type yields null.
 */
private fun asRouteMap(value: Any?): Map<String, Any?>? {
    when (value) {
        is Map<*, *> -> return value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> return value.toMap()
        is String -> {
            val text = value.trim()
            if (!text.startsWith("{")) return null
            return runCatching { JSONObject(text).toMap() }.getOrNull()
        }
    }
    return null
}

/**
 * Nested JSONObject values stay as JSONObject, which asRouteMap accepts on the next recursion
 * level.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL becomes Kotlin null, so asText gives "" and asLong gives its default for
        // it.
        result[key] = opt(key).takeUnless { it == JSONObject.NULL }
    }
    return result
}

/**
 * Numbers keep their own formatting, so 12.0 becomes "12.0", and nested objects or null become "".
 */
private fun Any?.asText(): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> ""
}

/**
 * Fractions truncate: 12.9 and "12.9" both give 12. "abc" gives the default, and true gives 1.
 * Because Double.toLong clamps, "1e30" gives Long.MAX_VALUE.
 */
internal fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> this.toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}
