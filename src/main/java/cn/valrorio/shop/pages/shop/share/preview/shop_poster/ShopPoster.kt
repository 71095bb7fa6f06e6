/*
 * Shows one shop poster template full-screen on black, scaled to fit the space above a bottom
 * share bar. A LaunchedEffect parses the navigation params into a payload and grouped payloads,
 * and applyNextPayload copies the payload into the page's state. Each change of the template
 * fields or the render tick converts the template again for ShopPosterCssPreview. The delete
 * button in the nav bar and the actions in the share footer pass the current type and selected
 * indexes, the busy flag and the coroutine scope to their helpers. awaitPreviewIndexResult turns a
 * one-off index-result event into a deferred value.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import kotlinx.coroutines.withContext
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

private const val PREVIEW_INDEX_EVENT = "shop_poster_preview_index"

/**
 * awaitPreviewIndexResult subscribes and unsubscribes with this same name written as a literal, so
 * the two must stay equal.
 */
private const val PREVIEW_INDEX_RESULT_EVENT = "shop_poster_preview_index_result"

private const val PREVIEW_DELETE_EVENT = "shop_poster_preview_delete"

private const val PREVIEW_DELETE_RESULT_EVENT = "shop_poster_preview_delete_result"

private const val PREVIEW_SHARE_EVENT = "shop_poster_preview_share"

/**
 * Payload and group parse failures and preview load errors are logged under this tag.
 */
internal val logger = Logger("ShopPosterPreview")

private const val MANAGER_ROUTE = "pages/manager/manager"

/**
 * Height of the language hint row, which is reserved only when showLang is true.
 */
private val SHOP_POSTER_ACTION_ROW_HEIGHT: Dp = 25.dp
/**
 * Added to the bar height together with the language row, and never on its own.
 */
private val SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT: Dp = 1.dp
/**
 * Height of the strip holding the share button, before the bottom system inset is added.
 */
private val SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT: Dp = 54.dp
/**
 * Minimum bottom padding, used when both measured navigation-bar insets are smaller, for example
 * on a device that reports 0.
 */
private val SHOP_POSTER_SAFE_AREA_BOTTOM_FALLBACK: Dp = 20.dp

/**
 * Params either carry the preview under a "payload" key or are the preview object themselves.
 * Unparsable params lead to a toast and onBack.
 */
@Composable
fun ShopSharePreviewShopPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Holds a default payload until the params effect parses the real one.
    val payload = remember {
        mutableStateOf(ShopPosterPreviewPayload())
    }
    // typeIndex and selectedIndex mirror the payload through applyNextPayload and are the values
    // handed to the delete and share helpers.
    val typeIndex = remember {
        mutableIntStateOf(0)
    }
    val selectedIndex = remember {
        mutableIntStateOf(0)
    }
    val currentTypeMaxIndex = remember {
        mutableIntStateOf(0)
    }
    val showDialog = remember {
        mutableStateOf(true)
    }
    // Set by the share button and cleared as soon as any footer action is picked.
    val showSheet = remember {
        mutableStateOf(false)
    }
    // A single busy flag shared by the delete and share helpers and shown to the footer through
    // its processing argument.
    val processing = remember {
        mutableStateOf(false)
    }
    val posterLoadFailed = remember {
        mutableStateOf(false)
    }
    // Starts from the shared shop and is replaced by the IO load below, once that load returns a
    // non-null shop.
    val currentShop = remember {
        mutableStateOf(minishopSharedState.shop)
    }
    // Serves only as a remember key, so bumping it forces a fresh template conversion even when
    // the payload fields compare equal.
    val renderTick = remember {
        mutableIntStateOf(0)
    }
    // Grouped payloads parsed from the same params as the main payload.
    val previewGroups = remember {
        mutableStateOf<List<List<ShopPosterPreviewPayload>>>(emptyList())
    }
    val managerPromptBlockOwner = rememberPromptBlockOwner("shop-preview-shop-poster")
    PromptBlockEffect(
        managerPromptBlockOwner,
        true,
        "店铺海报预览页面"
    )

    // Falls back to the shared shop while the loaded shop is still null.
    val shop = currentShop.value ?: minishopSharedState.shop
    // A blank payload name gives a fixed default title.
    val pageTitle = payload.value.name
        .ifBlank { "\u9884\u89c8" }
    // Inset as Compose reports it for the navigation bars.
    val bottomNavigationInsetPadding = WindowInsets.navigationBars.asPaddingValues()
        .calculateBottomPadding()
    // Root-view inset that ignores visibility, so a hidden navigation bar still counts; it is 0
    // when the view has no root insets yet.
    val bottomRootWindowInset = ViewCompat.getRootWindowInsets(view)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
    val bottomRootPadding = with(density) { bottomRootWindowInset.toDp() }
    // The largest of the Compose inset, the raw root-view inset and a fixed fallback
    val safeAreaBottomPadding = maxOf(
        bottomNavigationInsetPadding,
        bottomRootPadding,
        SHOP_POSTER_SAFE_AREA_BOTTOM_FALLBACK
    )
    // For example, a 34dp navigation inset gives 54 + 34 = 88dp of bar.
    val bottomBarContentHeight = SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT + safeAreaBottomPadding
    // All three must hold: the config flag, a shop that has switchLang set, and the payload's own
    // showLang flag.
    val showLang = configService.getConfig().showShareLang &&
        shop != null && shop.switchLang && payload.value.showLang
    // With the language row shown, the 88dp example grows to 88 + 25 + 1 = 114dp.
    val bottomBarHeight = bottomBarContentHeight +
        if (showLang) SHOP_POSTER_ACTION_ROW_HEIGHT + SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT else 0.dp
    // These three values and the tick are read out so that they can serve as the remember keys
    // below.
    val cssData = payload.value.posterCssData
    val designWidth = payload.value.designWidth
    val designHeight = payload.value.designHeight
    val tick = renderTick.intValue
    val data = remember(cssData, designWidth, designHeight, tick) {
        // The conversion can yield null, and the preview area then shows a parse-failure message
        // instead of the poster.
        payload.value.posterCssData.toRenderPosterCssData(
            payload.value.designWidth,
            payload.value.designHeight
        )
    }
    // Runs once while the page stays composed; a null result keeps the shared shop.
    LaunchedEffect(Unit) {
        currentShop.value = withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadCurrentShop()
        } ?: minishopSharedState.shop
    }
    // Runs again whenever a different params map arrives. Invalid params return before any state
    // is touched.
    LaunchedEffect(params) {
        val nextPayload = parsePreviewPayload(params)
        if (nextPayload == null) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Groups are stored before the payload is applied, so the render triggered by the tick
        // already sees them.
        previewGroups.value = parsePreviewGroups(params)
        applyNextPayload(payload, typeIndex, selectedIndex, currentTypeMaxIndex, renderTick, nextPayload)
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = pageTitle,
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            rightText = "删除",
            rightTextColor = Color.White,
            onBackClick = onBack,
            onRightClick = {
                deleteCurrentPoster(processing, scope, onBack, typeIndex, selectedIndex)
            }
        )
        // Takes all height left under the nav bar through weight, and its constraints drive the
        // poster fit.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (data == null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "海报模板解析失败",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            } else {
                // The poster is given the full bar height as its inset, so it is fitted above the
                // overlaid bar, not behind it.
                ShopPosterCssPreview(
                    data = data,
                    designWidth = payload.value.designWidth,
                    designHeight = payload.value.designHeight,
                    shop = currentShop.value ?: minishopSharedState.shop,
                    bottomInset = bottomBarHeight,
                    modifier = Modifier.fillMaxSize(),
                    onPreviewLoad = { posterLoadFailed.value = false },
                    onPreviewError = {
                        posterLoadFailed.value = true
                        logger.error("海报模板预览加载失败", it)
                    }
                )
                // Overlays the bottom of the preview at exactly the height the preview reserved.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(bottomBarHeight)
                        .align(Alignment.BottomCenter)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT)
                                .background(Color.Transparent),
                            contentAlignment = Alignment.Center
                        ) {
                            // Fixed 72dp tap target; tapping it only opens the share footer.
                            Row(
                                modifier = Modifier
                                    .width(72.dp)
                                    .clickable {
                                        showSheet.value = true
                                    },
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "分享",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.W500
                                )
                            }
                        }
                        if (showLang) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(SHOP_POSTER_ACTION_ROW_HEIGHT)
                                    .background(Color.Transparent)
                                    .padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "更多语言请在商品详情页分享",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.W500,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // Fills the bottom system-inset part of the bar: bottomBarContentHeight
                        // minus 54dp equals the chosen bottom padding.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(bottomBarContentHeight - SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT)
                                .background(Color.Transparent)
                        )
                    }
                }
                // 分享 opens the share actions over the bar; an action closes them.
                if (showSheet.value) {
                    // Drawn over the same bottom area with the full bar height. Its language row
                    // is turned off and Chinese is fixed here, whatever showLang says.
                    ShopPosterActionFooter(
                        showLangRow = false,
                        currentLanguageIsChinese = true,
                        actionBarHeight = bottomBarHeight,
                        processing = processing.value,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        onToggleLang = {},
                        onShareSetting = {},
                        onAction = { action ->
                            showSheet.value = false
                            shareCurrentPoster(scope, processing, context, data, payload, typeIndex, selectedIndex, action)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Fits the template into the box minus bottomInset while keeping the design's aspect ratio. It
 * fills the width first and falls back to the height when the poster would be too tall. For
 * example, at density 1 a 360x800 box with an 88 inset leaves 360x712. A 750x1500 design then
 * wants 720 high, which is more than 712, so it becomes 712 high and 712*750/1500 = 356 wide.
 */
@Composable
private fun ShopPosterCssPreview(
    data: PosterCssData,
    designWidth: Int,
    designHeight: Int,
    shop: Shop?,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
    onPreviewLoad: () -> Unit = {},
    onPreviewError: (String) -> Unit = {}
) {
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        val availableWidth = maxWidth
        val availableHeight = maxHeight
        // Keeps the ratio divisions below from dividing by zero when a size is missing or
        // non-positive.
        val designWidth = designWidth.coerceAtLeast(1)
        val designHeight = designHeight.coerceAtLeast(1)
        val innerWidth = availableWidth
        val innerHeight = availableHeight - bottomInset
        // Unbounded constraints, and heights made negative by a bottomInset larger than the box,
        // both collapse to 1dp.
        val safeInnerWidth = if (innerWidth.isFinite) innerWidth.coerceAtLeast(1.dp) else 1.dp
        val safeInnerHeight = if (innerHeight.isFinite) innerHeight.coerceAtLeast(1.dp) else 1.dp
        val innerWidthPx = with(density) { safeInnerWidth.toPx() }
        val innerHeightPx = with(density) { safeInnerHeight.toPx() }
        // Fit the design aspect ratio into the space above the bottom bar
        val autoHeight = innerWidthPx * designHeight / designWidth
        var targetWidth = innerWidthPx
        var targetHeight = autoHeight
        if (autoHeight > innerHeightPx) {
            targetHeight = innerHeightPx
            targetWidth = innerHeightPx * designWidth / designHeight
        }
        val targetWidthDp = with(density) { targetWidth.toDp() }
        val targetHeightDp = with(density) { targetHeight.toDp() }
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Renders at the pixel size that was computed and lays out at the matching dp size, so
            // drawing and layout agree.
            SharePosterTemplateRenderComponent(
                cssData = data,
                renderWidthPx = targetWidth,
                renderHeightPx = targetHeight,
                modifier = Modifier
                    .width(targetWidthDp)
                    .height(targetHeightDp)
            )
            // This spacer and Arrangement.Center centre the poster in the area above the bar
            // rather than in the whole box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bottomInset)
            )
        }
    }
}

/**
 * A 64x54 tile with a 38dp icon over a one-line caption. The icon is clipped to a circle only when
 * roundIcon is set, and clicks are ignored while enabled is false.
 */
@Composable
internal fun ShopPosterActionButton(
    item: ShopPosterActionItem,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(64.dp)
            .height(54.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = { onClick() }),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(if (item.roundIcon) CircleShape else RoundedCornerShape(0.dp)),
        )
        Text(
            text = item.text,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(10.5f).sp,
            lineHeight = displayService.getFontSize(10.5f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

// Shows the next payload: the title, indexes and template all follow it, and the render tick makes
// the template convert again.
internal fun applyNextPayload(
    payload: MutableState<ShopPosterPreviewPayload>,
    typeIndex: MutableIntState,
    selectedIndex: MutableIntState,
    currentTypeMaxIndex: MutableIntState,
    renderTick: MutableIntState,
    nextPayload: ShopPosterPreviewPayload
) {
    payload.value = nextPayload
    // The indexes are copied out of the payload, so the helpers read them from their own state
    // objects.
    typeIndex.intValue = nextPayload.typeIndex
    selectedIndex.intValue = nextPayload.selectedIndex
    currentTypeMaxIndex.intValue = nextPayload.currentTypeMaxIndex
    // It is incremented on every call, so even an identical payload renders again.
    renderTick.intValue += 1
}

/**
 * The image URL is the first non-empty value among the top-level img, the poster wrapper's img and
 * the first image found in the poster data. The "index" field feeds currentTypeMaxIndex. A missing
 * poster wrapper becomes an empty object, so absent poster data still parses to an empty template.
 * Any exception returns null, which the page treats as bad params.
 */
private fun parsePreviewPayload(params: Map<String, Any?>): ShopPosterPreviewPayload? {
    return try {
        val raw = params["payload"].asJsonObject() ?: params.asJsonObject()
        val posterWrapper = raw.optValue("poster").asJsonObject() ?: JSONObject()
        val posterSize = posterWrapper.optValue("size").asJsonObject()
        val posterData = posterWrapper.optValue("poster").asJsonObject()

        ShopPosterPreviewPayload(
            name = raw.optValue("name").asString("预览"),
            imageUrl = firstNonEmpty(
                raw.optValue("img").asString(),
                posterWrapper.optValue("img").asString(),
                extractFirstImageUrl(posterData)
            ),
            qrUrl = raw.optValue("qr").asString(),
            typeLength = raw.optValue("typeLength").asInt(),
            typeIndex = raw.optValue("typeIndex").asInt(),
            selectedIndex = raw.optValue("selectedIndex").asInt(),
            currentTypeMaxIndex = raw.optValue("index").asInt(),
            showLang = raw.optValue("showLang").asBoolean(),
            shopSwitchLang = raw.optValue("shopSwitchLang").asBoolean(),
            designWidth = posterSize?.optValue("width").asInt(750).takeIf { it > 0 } ?: 750,
            designHeight = posterSize?.optValue("height").asInt(1500).takeIf { it > 0 } ?: 1500,
            posterCssData = posterData ?: JSONObject(),
            raw = raw
        )
    } catch (e: Exception) {
        // Only the exception message is logged, and null is returned to the caller.
        logger.error("[ShopPosterPreview] parse payload failed", e.message.orEmpty())
        null
    }
}

/**
 * Expects an array of arrays of payload objects. An entry that is not an array still adds an empty
 * group, so group positions stay aligned with the source. Any exception drops every group.
 */
private fun parsePreviewGroups(params: Map<String, Any?>): List<List<ShopPosterPreviewPayload>> {
    return try {
        val raw = params["payload"].asJsonObject() ?: params.asJsonObject()
        val groups = raw.optValue("previewGroups").asJsonArray() ?: return emptyList()
        buildList {
            for (i in 0 until groups.length()) {
                val group = groups.opt(i).asJsonArray() ?: JSONArray()
                val items = buildList {
                    for (j in 0 until group.length()) {
                        // Items that are not objects, or that cannot become a map, are skipped.
                        val json = group.opt(j).asJsonObject() ?: continue
                        val map = json.toMapValue() ?: continue
                        // Each item goes through the full payload parser. Items that fail are
                        // dropped, so positions within a group can shift.
                        parsePreviewPayload(map)?.let(::add)
                    }
                }
                add(items)
            }
        }
    } catch (e: Exception) {
        logger.error("[ShopPosterPreview] parse preview groups failed", e.message.orEmpty())
        emptyList()
    }
}

// Completes with the parsed payload of a successful index result, or null on failure or timeout.
internal fun CoroutineScope.awaitPreviewIndexResult(timeoutMs: Long) =
    CompletableDeferred<ShopPosterPreviewPayload?>().apply {
        // Declared lateinit because the handler has to unsubscribe with its own id, which exists
        // only after EventUtil.on returns.
        lateinit var subscriptionId: String
        subscriptionId = EventUtil.on("shop_poster_preview_index_result") { data ->
            if (isCompleted) return@on
            val json = data.asJsonObject()
            // The payload is parsed whether or not the result succeeded, but it is only delivered
            // when success is true.
            val success = json?.optValue("success").asBoolean()
            val payload = json?.optValue("payload").asJsonObject()
                ?.toMapValue()
                ?.let(::parsePreviewPayload)
            // Unsubscribes on the first result, so later events with the same name are not handled
            // by this handler.
            EventUtil.off("shop_poster_preview_index_result", subscriptionId)
            complete(if (success) payload else null)
        }

        // Runs in the receiver scope, so cancelling that scope also cancels the timeout.
        launch {
            delay(timeoutMs)
            if (!isCompleted) {
                EventUtil.off("shop_poster_preview_index_result", subscriptionId)
                complete(null)
            }
        }

        // Also unsubscribes when the caller cancels the deferred, a case that neither the handler
        // nor the timeout reaches.
        invokeOnCompletion {
            EventUtil.off("shop_poster_preview_index_result", subscriptionId)
        }
    }
