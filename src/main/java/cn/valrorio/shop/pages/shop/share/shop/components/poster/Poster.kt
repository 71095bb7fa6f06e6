/*
 * Runs the shop poster sharing screen. It loads a store's poster categories and a QR code, lets
 * the user pick, preview, delete or add posters, and edits a share caption. It also draws the
 * chosen poster and the QR code into a JPEG that can be shared or saved. ShareShopPosterComponent
 * keeps its data in a ShareShopPosterState and copies categories and selection into a
 * ShareShopPosterController cache, so a recreated component can restore from the cache instead of
 * loading again. reload fetches posters on IO, merges any pending custom poster, writes the cache
 * and then fetches the QR code, while the strip shows posters in steps of ten every 300 ms. Custom
 * posters arrive either by event or as a JSON payload left in storage, and the helpers at the end
 * turn loosely typed maps and JSON into models.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import android.content.Context
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.ShopPosterCategory
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.roundToInt
import cn.valrorio.common.services.userService
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import androidx.compose.runtime.State
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.models.asLong

private const val CATEGORY_DEFAULT = "默认海报"

private const val CATEGORY_FAVORITE = "已收藏"

private const val CATEGORY_TODAY = "今日推荐"

private const val CUSTOM_POSTER_PAYLOAD_KEY = "shopPosterCustomPayload"

private const val CUSTOM_POSTER_TYPE_NAME = "自定义"

/**
 * Upper bound, in characters, on the caption. Typed text and the custom head and tail edits are
 * cut with take(), so anything longer is dropped without notice. The built-in templates are not
 * cut.
 */
private const val INTRODUCE_MAX_LENGTH = 2000

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

private const val PREVIEW_CANVAS_WIDTH = 750

private const val PREVIEW_QR_BORDER_SIZE = 12

private const val PREVIEW_QR_PADDING = 6

private const val SHOP_POSTER_PREVIEW_DELETE_EVENT = "shop_poster_preview_delete"

private const val SHOP_POSTER_PREVIEW_DELETE_RESULT_EVENT = "shop_poster_preview_delete_result"

private const val SHOP_POSTER_PREVIEW_INDEX_EVENT = "shop_poster_preview_index"

private const val SHOP_POSTER_PREVIEW_INDEX_RESULT_EVENT = "shop_poster_preview_index_result"

private const val SHOP_POSTER_PREVIEW_SHARE_EVENT = "shop_poster_preview_share"

private const val SHOP_PREVIEW_ROUTE = "pages/shop/share/preview/shop_poster/shop_poster"

private const val SHOP_STORES_ROUTE = "pages/shop/stores/stores/stores"

private const val TAKE_POSTER_ROUTE = "pages/shop/share/modify/takephoto/takephoto"

/**
 * Posts a share score of type 1 for the current user and the given store. A non-positive user or
 * store id skips the request, and runCatching keeps a failed request from reaching the caller.
 */
internal suspend fun setShopPosterShareScore(storeId: Long) {
    val userId = runtimeUserId()
    if (userId <= 0L || storeId <= 0L) return
    runCatching {
        httpManager.post<Map<String, Any?>>("stores/setShopScore", mapOf("userId" to userId, "storeId" to storeId, "type" to 1L))
    }
}

/**
 * Credits share coins to the current user. The request is skipped when runtimeUserId yields no
 * positive id, and runCatching swallows request failures.
 */
internal suspend fun addShopPosterShareCoin() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching {
        httpManager.post<Map<String, Any?>>("coin/addShareCoin", mapOf("userId" to userId))
    }
}

/**
 * Sends a finished poster file to a share target chosen by action code and returns whether it went
 * through. Codes 0 and -1 go to WeChat with shareType 0, and -1 also shows a toast first. Code 1
 * uses shareType 1, 3 saves to the album, and 5 and 6 use the Douyin and Kuaishou helpers. Every
 * other code, including 2, opens the system share sheet, and for 2 a hint toast follows a
 * successful share.
 */
internal suspend fun shareShopPosterImageByAction(action: Int, imagePath: String): Boolean {
    // A blank path cannot be shared, so this fails at once with a toast and false, before any
    // share service is called.
    if (imagePath.isBlank()) {
        Uni.showFailToast("分享失败")
        return false
    }
    return when (action) {
        0, -1 -> {
            if (action == -1) Uni.showToast("正在使用图片分享")
            val success = weChatService.shareImage(imagePath, MessageConfig(shareType = 0))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        1 -> {
            val success = weChatService.shareImage(imagePath, MessageConfig(shareType = 1))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        3 -> {
            val success = saveImageToAlbumAwait(imagePath)
            if (success) Uni.showSuccessToast("下载成功") else Uni.showFailToast("下载失败")
            success
        }
        // These two branches return the helper's result as is and show no failure toast of their
        // own, unlike the branches above.
        5 -> shareService.startDouyinShare(ShareContent(type = ShareType.IMAGE, title = "", imageUrl = imagePath))
        6 -> shareService.startKuaishouShare(ShareContent(type = ShareType.IMAGE, title = "", imageUrl = imagePath))
        else -> {
            val hint = if (action == 2) "请在系统分享面板选择企业微信" else ""
            val success = systemShareService.share(ShareContent(type = ShareType.IMAGE, title = "", imageUrl = imagePath))
            if (success && hint.isNotBlank()) Uni.showToast(hint)
            success
        }
    }
}

/**
 * Page entry that turns a loosely typed route params map into ShareShopPosterComponent arguments,
 * giving each reader its own fallback value. A shop passed as a map or a JSON string is rebuilt by
 * asShopOrNull.
 */
@Composable
fun ShopShareShopComponentsPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new params map repeats the lookup. A controller passed by the caller
    // is reused, so its cache outlives this page; otherwise a new controller is created.
    val controller = remember(params) {
        params["controller"] as? ShareShopPosterController ?: ShareShopPosterController()
    }
    ShareShopPosterComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        showLang = params["showLang"].asBoolean(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        refreshTick = params["refreshTick"].asInt(),
        skipInitialReload = params["skipInitialReload"].asBoolean(),
        onNavigate = onNavigate
    )
}

// ShareShopPosterComponent restores cached poster state, wires the side effects
// that reload and batch posters, and renders the poster content.
@Composable
fun ShareShopPosterComponent(
    controller: ShareShopPosterController = ShareShopPosterController(),
    shop: Shop? = null,
    showLang: Boolean = false,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",
    refreshTick: Int = 0,
    skipInitialReload: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only when the caller asked to skip the first reload and the controller already holds
    // loaded data. While it stays true, the loading effect below restores from the cache instead
    // of calling the network.
    var restoringFromCache by remember {
        mutableStateOf(skipInitialReload && controller.cachedInitialized)
    }
    // Seeded once per composition instance from the controller cache, so a recreated component
    // shows the last categories and selection at once, before any request finishes.
    val state = remember {
        ShareShopPosterState().apply {
            initialized = controller.cachedInitialized
            categories = controller.cachedCategories
            typeIndex = controller.cachedTypeIndex
            selectedIndex = controller.cachedSelectedIndex
            // Example: cached categories of 4, 8 and 2 posters sum to 14, so the first batch shows
            // 10 of them; with 6 posters in all, all 6 show at once.
            if (categories.isNotEmpty()) {
                // The first render batch holds at most 10 posters.
                posterBatchRenderCount = categories.sumOf { it.list.size }
                    .coerceAtMost(10)
            }
        }
    }
    val storeId = shop?.storeId

    // Controller actions, the preview page's poster switching and custom posters made elsewhere.
    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        shareShopPosterComponentControllerEffect(controller, scope, shop, state, context, shareName)
    }

    // Registered again whenever the categories, showLang or the store change, so the listener
    // always holds the current shop and showLang and no stale subscription is left behind.
    DisposableEffect(state.categories, showLang, storeId) {
        shareShopPosterComponentPreviewIndexEffect(state, scope, controller, shop, shareName, showLang)
    }

    // Keyed on Unit, so it is registered once for the component's lifetime and keeps the shop and
    // shareName seen on the first composition.
    DisposableEffect(Unit) {
        shareShopPosterComponentCustomPosterEffect(scope, state, shop, controller, context, shareName)
    }

    // Runs on first composition and whenever the store, refresh tick or share language changes. In
    // restore mode it restores from the cache, and it leaves restore mode only once a positive
    // storeId is known. A run before the shop arrives therefore still restores instead of loading
    // an empty store.
    LaunchedEffect(storeId, refreshTick, shareLanguageCode) {
        if (restoringFromCache) {
            refreshFromState(controller, scope, state, context, shop, shareName)
            if ((shop?.storeId ?: 0) > 0) {
                restoringFromCache = false
            }
            return@LaunchedEffect
        }
        reload(
            shop = shop,
            state = state,
            controller = controller,
            context = context,
            s = shareName,
            scope = scope,
        )
    }

    // The seeded state may show only the first 10 of the cached posters. This starts the 300 ms
    // batch chain for the rest, since no reload has been run to start it.
    LaunchedEffect(Unit) {
        if (state.categories.isNotEmpty() && state.posterBatchRenderCount < state.countPosterItems()) {
            state.scheduleNextPosterBatch(scope)
        }
    }

    // Poster, price, preview and introduce actions need the shop; before it has loaded they do
    // nothing.
    val currentShop = state.currentShop ?: shop
    ProvideShareTemplateFont {
        // The market actions are hidden for market shops. A null shop is not counted as a market
        // shop, so they show until the shop is known.
        ShareShopPosterContent(
            state = state,
            modifier = modifier,
            showMarketActions = !currentShop.isMarketShop(),
            onIntroduceChange = { state.introduce = it.take(INTRODUCE_MAX_LENGTH) },
            onType = { onType(state, controller, it) },
            onPosterClick = { typeIndex, selectedIndex ->
                currentShop?.let { onSelected(state, controller, scope, onNavigate, it, shareName, showLang, typeIndex, selectedIndex) }
            },
            onPosterLongClick = { typeIndex, selectedIndex ->
                currentShop?.let { shareShopPosterComponentDeletePoster(state, scope, controller, it, typeIndex, selectedIndex) }
            },
            onTakePoster = { currentShop?.let { onTakePoster(onNavigate, state, it) } },
            onPrice = { currentShop?.let { onPrice(state, scope, it, shareName) } },
            onShop = { currentShop?.let { onShop(state, it, onNavigate) } },
            onSetIntroduce = { index -> currentShop?.let { scope.launch { setIntroduce(state, it, index) } } },
            onModifyIntroduce = { index -> currentShop?.let { modifyIntroduce(onNavigate, state, it, index) } },
            onChangeIntroduce = { changeIntroduce(state) },
            onCopyIntroduce = { copyIntroduce(state, true) },
        )
    }
}

/**
 * Storage key under which a custom poster payload waits as a JSON string until
 * consumeCustomPosterPayload reads it and clears it.
 */
private const val CustomPosterPayloadKey = "shopPosterCustomPayload"

/**
 * Resolves the store id. The loaded currentShop wins over the shop passed in, and a missing or
 * non-positive storeId falls back to the id held by shopService. Callers treat a result of 0 or
 * less as meaning there is no store.
 */
private fun ShareShopPosterState.getStoreId(shop: Shop?): Long {
    val current = currentShop ?: shop
    return if ((current?.storeId ?: 0) > 0) current!!.storeId.toLong() else shopService.getStoreId()
}

/**
 * The language row in the preview is shown only when the resolved shop has switchLang set; with no
 * shop the result is false.
 */
private fun ShareShopPosterState.showPreviewLanguageRow(shop: Shop?): Boolean {
    val current = currentShop ?: shop
    return current?.switchLang ?: false
}

/**
 * Replaces the caption with template 0 (built around the current store name), template 1 (a fixed
 * text) or an empty caption for any other index. The index is recorded so changeIntroduce can step
 * through the templates.
 */
private fun ShareShopPosterState.initIntroduce(index: Int) {
    introduceIndex = index
    val computed = when (index) {
        0 -> {
            val current = currentShop
            // Before the shop has loaded, currentShop is null, so the template is built with an
            // empty store name.
            val storeName = current?.storeName ?: ""
            "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        }
        1 -> "新到车辆！欢迎进店选购，每一辆都是精挑细选，车辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询！"
        else -> ""
    }
    introduce = computed
}

/**
 * Puts a custom poster at the head of the first category, selects it and copies the result into
 * the controller cache. It is also kept as cachedPendingCustomPoster, so each later reload inserts
 * it again until the server list contains it.
 */
private fun ShareShopPosterController.applyCustomPoster(state: ShareShopPosterState, item: ShopPosterItem) {
    val customPoster = item.normalize("默认海报")
    cachedPendingCustomPoster = customPoster
    // insertPosterToHead first removes any poster with the same non-blank url, so applying the
    // same payload twice does not add a second copy. Reindexing then numbers all posters from 0.
    state.categories = state.categories
        .insertPosterToHead(customPoster)
        .reindexPosterItems()
    state.typeIndex = 0
    state.selectedIndex = 0
    // The total is at least 1 so that coerceAtMost has a valid bound. The rendered count becomes
    // at least 10 and at most the total. Example: with 4 posters, 4 are rendered; with 25 posters
    // and 17 already shown, the count stays at 17.
    val totalPosterCount = state.categories.sumOf { it.list.size }.coerceAtLeast(1)
    state.posterBatchRenderCount = maxOf(state.posterBatchRenderCount, 10)
        .coerceAtMost(totalPosterCount)
    // refreshKey is incremented so that anything keyed on it recomposes, even when the selected
    // indices are unchanged.
    state.refreshKey++
    cachedCategories = state.categories
    cachedInitialized = true
    cachedTypeIndex = state.typeIndex
    cachedSelectedIndex = state.selectedIndex
}

/**
 * Returns true when the payload is settled: either applied, or ignored because it names another
 * store. Returns false only when no poster URL can be read from it, and the event listener answers
 * false with a full reload.
 */
private fun ShareShopPosterController.handleCustomPosterPayload(
    state: ShareShopPosterState,
    shop: Shop?,
    payload: Map<String, Any?>
): Boolean {
    val payloadStoreId = payload["storeId"].asLong()
    val currentStoreId = state.getStoreId(shop)
    // A missing or non-positive id on either side counts as the same store. Example: payload 0
    // with store 42 is applied, while payload 41 with store 42 is ignored.
    val isSameStore = payloadStoreId <= 0L ||
        currentStoreId <= 0L ||
        payloadStoreId == currentStoreId
    // A payload meant for another store counts as handled but is not applied.
    if (!isSameStore) {
        return true
    }
    val customPoster = payload.asCustomPosterEventItem() ?: return false
    applyCustomPoster(state, customPoster)
    return true
}

/**
 * Reads the stored payload at most once and returns false when nothing was stored or the text did
 * not parse.
 */
private fun ShareShopPosterController.consumeCustomPosterPayload(
    context: Context,
    state: ShareShopPosterState,
    shop: Shop?
): Boolean {
    val cache = StorageUtil.getInstance(context)
    val rawPayload = cache.get(CustomPosterPayloadKey, "").asString()
    if (rawPayload.isBlank()) return false
    val payload = runCatching {
        JSONObject(rawPayload).toMap()
    }.getOrNull()
    // The key is cleared right after parsing, even when parsing failed, so a malformed payload is
    // dropped instead of being read again on every reload or restore.
    cache.put(CustomPosterPayloadKey, "")
    return if (payload == null) false else handleCustomPosterPayload(state, shop, payload)
}

/**
 * Returns the QR string held in state.qr unless force is set. Otherwise it fetches a new one on IO
 * for the current price mode (fuzzyIndex), store and user, and stores it in state.qr. With no
 * store id the stored value is cleared and an empty string is returned, which callers treat as
 * failure.
 */
internal suspend fun ShareShopPosterState.getQr(
    shop: Shop?,
    shareName: String,
    force: Boolean = false
): String {
    val storeId = getStoreId(shop)
    // Without force, a non-blank stored value is returned even if fuzzyIndex has changed since.
    // onPrice passes force for that reason, because fuzzyIndex is sent with the request.
    if (!force && qr.isNotBlank()) {
        return qr
    }
    if (storeId <= 0L) {
        qr = ""
        return ""
    }
    val qrResult = withContext(Dispatchers.IO) {
        shopPosterService.getShopPosterQrcode(shareName, fuzzyIndex, storeId, runtimeUserId())
    }
    qr = qrResult
    return qrResult
}

/**
 * Total number of posters across all categories; it is the upper bound for posterBatchRenderCount.
 */
private fun ShareShopPosterState.countPosterItems(): Int {
    return categories.sumOf { it.list.size }
}

/**
 * Raises the rendered count by 10 every 300 ms and launches itself again after each step, stopping
 * once every poster is shown. Example: 25 posters with 10 shown become 20, then 25, then the chain
 * stops. The total is read again after the delay, so a list that shrank in the meantime still caps
 * the count.
 */
private fun ShareShopPosterState.scheduleNextPosterBatch(scope: CoroutineScope) {
    val totalCount = countPosterItems()
    if (posterBatchRenderCount >= totalCount) return
    scope.launch {
        delay(300)
        posterBatchRenderCount = minOf(posterBatchRenderCount + 10, countPosterItems())
        scheduleNextPosterBatch(scope)
    }
}

/**
 * Fits the rendered count to a new list and restarts the batch chain. An empty list sets 0. reset,
 * or a count not yet set, starts from min(10, total); otherwise the count is kept but held between
 * 10 and the total. Example: 17 shown when only 12 posters remain after a delete becomes 12.
 */
private fun ShareShopPosterState.syncPosterBatchLoading(
    scope: CoroutineScope,
    reset: Boolean
) {
    val totalCount = countPosterItems()
    if (totalCount <= 0) {
        posterBatchRenderCount = 0
        return
    }
    posterBatchRenderCount = if (reset || posterBatchRenderCount <= 0) {
        minOf(10, totalCount)
    } else {
        minOf(maxOf(posterBatchRenderCount, 10), totalCount)
    }
    scheduleNextPosterBatch(scope)
}

private fun ShareShopPosterState.batchedPosterItems():
    List<Triple<Int, Int, ShareShopPosterViewItem>> {
    val result = mutableListOf<Triple<Int, Int, ShareShopPosterViewItem>>()
    val maxCount = posterBatchRenderCount.coerceAtLeast(0)
    var count = 0
    categories.forEachIndexed { catIndex, category ->
        category.list.forEachIndexed { itemIndex, item ->
            if (count >= maxCount) return result
            result.add(Triple(catIndex, itemIndex, item))
            count++
        }
    }
    return result
}

/**
 * Shared logger for this screen's failure paths; each message is passed with a separate detail
 * string.
 */
internal val logger = Logger("ShareShopPoster")

// Loads the current shop and its poster categories, refreshes the QR code and
// writes the resulting state back into the controller cache.
internal suspend fun reload(
    shop: Shop?,
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    context: Context,
    s: String,
    scope: CoroutineScope,
) {
    // Falls back to the current shop; a failed lookup yields null.
    val nextShop = shop ?: withContext(Dispatchers.IO) {
        runCatching { shopService.getCurrentShop() }.getOrNull()
    }
    state.currentShop = nextShop
    // The caption is set to template 0 only on the first load or when it is blank, so a caption
    // the user edited survives later reloads.
    if (!state.initialized || state.introduce.isBlank()) {
        state.initIntroduce(0)
    }
    // Resolved after currentShop is set, so a shop fetched just above supplies the id.
    val storeId = state.getStoreId(shop)
    // No store: the list is cleared and the state marked initialized so the loading text goes
    // away. This return comes before the try block, so the finally block does not run and the
    // controller cache keeps its old values.
    if (storeId <= 0L) {
        state.categories = emptyList()
        state.initialized = true
        return
    }
    state.loading = true
    try {
        var nextCategories = withContext(Dispatchers.IO) {
            // The first argument is a fixed category filter literal, and the today list is passed
            // in so that empty today or default categories can be filled from it.
            val source = shopPosterService.getPosters("\u5168\u90e8", "", storeId)
            buildPosterCategories(source, shopPosterService.getTodayPosters())
        }
        // A custom poster not yet confirmed on the server is inserted at the head after every
        // reload. Once the server list contains it by url or by id, it is still inserted
        // (deduplicated by url) and the pending copy is cleared.
        val pendingPoster = controller.cachedPendingCustomPoster
        if (pendingPoster != null) {
            val alreadyInList = nextCategories.hasPosterLoose(pendingPoster)
            nextCategories = nextCategories.insertPosterToHead(pendingPoster)
            if (alreadyInList) {
                controller.cachedPendingCustomPoster = null
            }
        }
        state.categories = nextCategories
        // The previous selection is clamped into the new list. Example: typeIndex 3 with only 2
        // categories becomes 1, and selectedIndex is then clamped inside category 1.
        state.typeIndex = state.typeIndex.coerceInList(nextCategories)
        state.selectedIndex = state.selectedIndex.coerceInCategory(nextCategories.getOrNull(state.typeIndex))
        // Cached with the state at once: the tab's first selection restores the state from the cache, and may come
        // while the QR code below still loads.
        controller.cachedCategories = state.categories
        controller.cachedTypeIndex = state.typeIndex
        controller.cachedSelectedIndex = state.selectedIndex
        // Consumed after the cache write, so a payload waiting in storage lands on top of the
        // fresh list and applyCustomPoster updates the cache again.
        controller.consumeCustomPosterPayload(context, state, shop)
        // force = true, so every reload fetches the QR code again for the current store and price
        // mode.
        state.getQr(shop, s, true)
        // reset = true starts showing posters again from the first 10.
        state.syncPosterBatchLoading(scope, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[ShareShopPoster] reload failed", e.message ?: "")
        Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    } finally {
        // Runs on success, failure and cancellation alike. Whatever categories the state holds at
        // that point are written back to the cache together with the store id.
        state.loading = false
        state.initialized = true
        controller.cachedCategories = state.categories
        controller.cachedInitialized = state.initialized
        controller.cachedTypeIndex = state.typeIndex
        controller.cachedSelectedIndex = state.selectedIndex
        controller.cachedStoreId = storeId
    }
}

// Restores the state from the controller's cache, or reloads when nothing is cached yet.
private fun refreshFromState(
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    state: ShareShopPosterState,
    context: Context,
    shop: Shop?,
    shareName: String
) {
    // The stored custom payload is read first. When the cache is initialized, the state is then
    // overwritten from the cache, which applyCustomPoster has already updated, so the custom
    // poster is kept.
    controller.consumeCustomPosterPayload(context, state, shop)
    // Nothing has been loaded yet: this falls back to a full reload on the component scope and
    // returns without touching the state.
    if (!controller.cachedInitialized) {
        scope.launch {
            reload(shop, state, controller, context, shareName, scope)
        }
        return
    }
    // Global item indices are computed again so they run 0 to n-1 across categories, and the
    // selection is clamped the same way reload clamps it.
    state.categories = controller.cachedCategories.reindexPosterItems()
    state.initialized = true
    state.typeIndex = controller.cachedTypeIndex.coerceInList(state.categories)
    state.selectedIndex = controller.cachedSelectedIndex.coerceInCategory(state.categories.getOrNull(state.typeIndex))
    // reset = false keeps the number of posters already shown, but holds it between 10 and the
    // total.
    state.syncPosterBatchLoading(scope, false)
    state.refreshKey += 1
}


/**
 * 设置文案
 */
suspend fun setIntroduce(state: ShareShopPosterState, shop: Shop, index: Int) {
    // Fetches the store's custom head and tail texts, then toggles one of them on the caption.
    // Index 4 adds or removes the head text plus a newline at the start; index 5 adds or removes a
    // newline plus the tail text at the end. Any other index only fetches.
    val storeId = state.getStoreId(shop)
    val userId = runtimeUserId()
    // With no user or store it returns before the loading indicator is shown, so there is nothing
    // to hide.
    if (userId <= 0 || storeId <= 0) return
    Uni.showLoading("请稍候...")
    try {
        val introduceCustom = withContext(Dispatchers.IO) {
            val payload = httpManager.post<Map<String, Any?>>(
                "stores/get/customIntroduce",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                )
            )
            // Any response code other than 200 yields empty texts, and empty texts leave the
            // caption unchanged.
            if (payload.responseCode() == 200) {
                payload["data"].toCustomIntroduceData()
            } else {
                PosterCustomIntroduceData()
            }
        }
        if (index == 4) {
            if (introduceCustom.frontText.isNotBlank()) {
                val prefix = "${introduceCustom.frontText}\n"
                // Example: with head text "A", the caption "A\nhello" becomes "hello", and "hello"
                // becomes "A\nhello", so two presses bring the caption back to where it started.
                state.introduce = if (state.introduce.startsWith(prefix)) {
                    state.introduce.removePrefix(prefix)
                } else {
                    prefix + state.introduce
                }.take(INTRODUCE_MAX_LENGTH)
            }
        } else if (index == 5) {
            if (introduceCustom.endText.isNotBlank()) {
                val suffix = "\n${introduceCustom.endText}"
                // Same toggle at the end: with tail text "B", "hello\nB" loses the suffix by its
                // length, and "hello" gains "\nB".
                state.introduce = if (state.introduce.endsWith(suffix)) {
                    state.introduce.dropLast(suffix.length)
                } else {
                    state.introduce + suffix
                }.take(INTRODUCE_MAX_LENGTH)
            }
        }
    } catch (exception: Exception) {
        logger.error("[ShareShopPoster] setIntroduce failed", exception.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Hidden in finally, so the loading indicator clears whether the request succeeded or
        // failed.
        Uni.hideLoading()
    }
}

/**
 * 修改文案
 */
fun modifyIntroduce(
    navigate: (String, Map<String, Any?>) -> Unit,
    state: ShareShopPosterState,
    shop: Shop,
    index: Int,
) {
    // Opens the caption template editor with the template index (4 for head, 5 for tail from the
    // panel) and the resolved store id.
    navigate(
        "pages/shop/share/modify/introduce/introduce",
        mapOf(
            "index" to index,
            "storeId" to state.getStoreId(shop),
        ),
    )
}

/**
 * 切换文案
 */
fun changeIntroduce(state: ShareShopPosterState) {
    // Steps through the templates 0, 1, 2 and back to 0. Index 2, like any unknown index, produces
    // an empty caption, and the next press returns to 0. Any edits the user made to the caption
    // are replaced.
    state.initIntroduce(
        when (state.introduceIndex) {
            0 -> 1
            1 -> 2
            else -> 0
        },
    )
}

/**
 * Copies the caption to the clipboard and reports whether it did. A caption of only whitespace is
 * not copied, and showToast controls only the feedback toasts, not the copy.
 */
private fun copyIntroduce(state: ShareShopPosterState, showToast: Boolean): Boolean {
    if (state.introduce.trim().isBlank()) {
        if (showToast) {
            Uni.showToast("暂无可复制文案")
        }
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (showToast) {
        Uni.showSuccessToast("已复制文案")
    }
    return true
}

/**
 * Same request as addShopPosterShareCoin, but posted on the IO dispatcher; failures are ignored.
 */
private suspend fun addShareCoin() {
    val uid = runtimeUserId()
    if (uid <= 0) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "coin/addShareCoin",
                mapOf("userId" to uid)
            )
        }
    }
}

// Reports a shop score for the current user and store; failures are ignored.
private suspend fun setShopScore(state: ShareShopPosterState, shop: Shop?) {
    val userId = runtimeUserId()
    val storeId = state.getStoreId(shop)
    if (userId <= 0L || storeId <= 0L) return
    try {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/setShopScore",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                    "type" to 1L,
                ),
            )
        }
    } catch (_: Throwable) {
    }
}

/**
 * Thin delegate, so share() uses the same action routing as shareShopPosterImageByAction.
 */
private suspend fun shareImageByAction(action: Int, image: String): Boolean {
    return shareShopPosterImageByAction(action, image)
}

// 分享海报：未传入路径时先获取二维码并导出海报图片，再按指定方式分享
private suspend fun share(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    shop: Shop?,
    codeStr: String,
    context: Context,
    type: Int,
    typeIndex: Int = state.typeIndex,
    selectedIndex: Int = state.selectedIndex,
    path: String = "",
) {
    // While a share is running, new requests are ignored. The flag is cleared in finally, so an
    // exception or an early return cannot leave it set.
    if (state.sharing) return
    // The item is normalized with its category name, so posters with blank type and name fields
    // take the category name instead.
    val selectTab = state.categories.getOrNull(index = typeIndex)
    val selectedItem = selectTab?.list?.getOrNull(index = selectedIndex)?.source
        ?.normalize(categoryName = selectTab.name)

    // With an explicit path the poster item is not needed; without one, a missing item fails here
    // before any loading indicator is shown.
    if (selectedItem == null && path.isBlank()) {
        Uni.showFailToast(title = "分享失败")
        return
    }

    state.sharing = true
    var loadingVisible = false

    try {
        val sharePath = if (path.isNotBlank()) {
            path
        } else {
			// loadingVisible records that the indicator is up, so that exactly one of the later
			// branches hides it.
			Uni.showLoading(title = "请稍候...")
			loadingVisible = true
            // Uses the stored QR code when there is one. A blank result means there is no store or
            // the fetch failed, and it leads to the failure toast below.
            val qrCode = state.getQr(shop = shop, shareName = codeStr)
            if (qrCode.isBlank() || selectedItem == null) {
                ""
            } else {
                // Image downloads, bitmap decoding and the file write run on IO.
                // exportShopPosterImage returns an empty path on any failure instead of throwing.
                withContext(Dispatchers.IO) {
					exportShopPosterImage(context = context, poster = selectedItem, qrcodeUrl = qrCode)
                }
            }
        }

		// The indicator is hidden before the share target opens, and clearing the flag stops the
		// catch block from hiding it a second time.
		if (loadingVisible) {
			Uni.hideLoading()
			loadingVisible = false
		}

        if (sharePath.isBlank()) {
			Uni.showFailToast(title = "分享失败")
            return
        }

		// The score report runs in its own coroutine, so the share does not wait for it.
		scope.launch {
			setShopScore(state = state, shop = shop)
        }
		// The caption goes to the clipboard, with a toast, before the share target opens; an empty
		// caption only shows the no-caption toast.
		copyIntroduce(
			state = state, showToast = true
        )
		// Coins are credited only when the share call reports success.
		val shared = shareImageByAction(action = type, image = sharePath)
		if (shared) {
			scope.launch {
				addShareCoin()
			}
        }
    } catch (error: Exception) {
		logger.error(message = "[ShareShopPoster] share failed", data = error.message.orEmpty())
		if (loadingVisible) {
			Uni.hideLoading()
        }
		Uni.showFailToast(title = "分享失败")
    } finally {
        state.sharing = false
    }
}

/**
 * Moves the price display mode through 0, 1, 2, 3 and back to 0, and shows a toast with the new
 * mode's label. It then fetches the QR code again with force, since getQr sends fuzzyIndex and a
 * stored code would still carry the old mode.
 */
fun onPrice(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    shop: Shop,
    shareName: String
) {
    // Cycle through the four fuzzy price modes
    var i = state.fuzzyIndex
    // Any value of 3 or more wraps to 0, so an index outside the range recovers on the next press.
    if (i >= 3) i = 0 else i++
    state.fuzzyIndex = i
    Uni.showToast(
        "全店模糊标价：${when (state.fuzzyIndex) {
            0 -> "不处理"
            1 -> "00.xx万"
            2 -> "0x.00万"
            else -> "面议"
        }}"
    )
    scope.launch {
        state.getQr(shop, shareName, force = true)
    }
}

fun onShop(
    state: ShareShopPosterState,
    shop: Shop,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // The loaded shop is preferred over the one passed in. The store page also receives the
    // current price mode and the resolved store id.
    val payloadShop = state.currentShop ?: shop
    onNavigate(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "fuzzyPriceType" to state.fuzzyIndex,
            "storeId" to state.getStoreId(shop),
            "shop" to payloadShop
        )
    )
}

/**
 * Switches the category tab and moves the selection to the tab's first poster, copying both into
 * the cache. An index out of range, or the tab already selected, is ignored, so tapping the active
 * tab keeps the current poster.
 */
fun onType(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    typeIndex: Int
) {
    if (typeIndex < 0 || typeIndex >= state.categories.size || state.typeIndex == typeIndex) return
    state.typeIndex = typeIndex
    state.selectedIndex = 0
    controller.cachedTypeIndex = typeIndex
    controller.cachedSelectedIndex = 0
}

/**
 * Builds the route params for one poster in the preview page, or returns null when either index is
 * out of range. typeLength and index carry last indices, not sizes: 3 categories give typeLength
 * 2, and a 5-poster category gives index 4. The qr key carries whatever string the caller passes
 * as shareName.
 */
internal fun buildPreviewPayload(
    state: ShareShopPosterState,
    showLang: Boolean,
    shop: Shop,
    typeIndex: Int,
    selectedIndex: Int,
    shareName: String
): Map<String, Any?>? {
    val list = state.categories.getOrNull(typeIndex) ?: return null
    val item = list.list.getOrNull(selectedIndex) ?: return null
    val normalizedItem = item.source.normalize(list.name)
    // The language row shows if the caller asked for it or the shop enables switchLang, while
    // shopSwitchLang reports the shop setting alone.
    return mapOf(
        "name" to normalizedItem.displayTypeName(),
        "img" to normalizedItem.posterImageUrl(),
        "qr" to shareName,
        "poster" to normalizedItem.toPreviewPosterCompose(shareName),
        "typeLength" to (state.categories.size - 1).coerceAtLeast(0),
        "typeIndex" to typeIndex,
        "selectedIndex" to selectedIndex,
        "index" to (list.list.size - 1).coerceAtLeast(0),
        "showLang" to (showLang || state.showPreviewLanguageRow(shop)),
        "shopSwitchLang" to state.showPreviewLanguageRow(shop)
    )
}

/**
 * One list of preview payloads per category, in category and poster order. Every index passed in
 * is in range, so mapIndexedNotNull drops nothing here.
 */
private fun buildPreviewGroups(
    state: ShareShopPosterState,
    showLang: Boolean,
    shop: Shop,
    shareName: String
): List<List<Map<String, Any?>>> {
    return state.categories.mapIndexed { typeIndex, category ->
        category.list.mapIndexedNotNull { selectedIndex, _ ->
            buildPreviewPayload(
                state = state,
                showLang = showLang,
                shop = shop,
                typeIndex = typeIndex,
                selectedIndex = selectedIndex,
                shareName = shareName
            )
        }
    }
}

/**
 * Gets the QR code (reusing a stored one), then navigates to the preview with the selected
 * poster's payload plus every group under previewGroups. Before navigating it stores the store id
 * and caption on the controller and registers the preview event bridge.
 */
private fun openPreview(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shareName: String,
    showLang: Boolean,
    typeIndex: Int = state.typeIndex,
    selectedIndex: Int = state.selectedIndex
) {
    scope.launch {
        val qr = state.getQr(shop, shareName)
        // Without a QR code nothing can be previewed: a failure toast is shown and no navigation
        // happens.
        if (qr.isBlank()) {
            Uni.showFailToast("分享失败")
            return@launch
        }
        var params = buildPreviewPayload(
            state = state,
            showLang = showLang,
            shop = shop,
            typeIndex = typeIndex,
            selectedIndex = selectedIndex,
            shareName = qr
        ) ?: return@launch
        // Groups are built with the real QR string passed as shareName, so every payload's qr and
        // poster entries carry the code.
        params = params + ("previewGroups" to buildPreviewGroups(state, showLang, shop, qr))
        controller.cachedStoreId = state.getStoreId(shop)
        controller.cachedIntroduce = state.introduce
        ShareShopPosterPreviewEventBridge.ensureRegistered()
        onNavigate("pages/shop/share/preview/shop_poster/shop_poster", params)
    }
}

/**
 * Handles a tap on a poster. A tap on the poster already selected opens the preview; any other tap
 * only selects it and stores the selection in the cache.
 */
fun onSelected(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shareName: String,
    showLang: Boolean,
    typeIndex: Int,
    selectedIndex: Int
) {
    // Indices that no longer match the list are ignored.
    if (typeIndex < 0 || typeIndex >= state.categories.size) return
    val list = state.categories[typeIndex]
    if (selectedIndex < 0 || selectedIndex >= list.list.size) return
    // Make sure every poster up to the selected one is rendered
    val currentRenderCount = state.categories.take(typeIndex).sumOf { it.list.size } + selectedIndex + 1
    // Raising the count keeps the tapped poster in the strip, and the batch chain then carries on
    // from that count.
    if (currentRenderCount > state.posterBatchRenderCount) {
        state.posterBatchRenderCount = currentRenderCount
        state.scheduleNextPosterBatch(scope)
    }
    if (state.typeIndex == typeIndex && state.selectedIndex == selectedIndex) {
        openPreview(
            state = state,
            scope = scope,
            controller = controller,
            onNavigate = onNavigate,
            shop = shop,
            shareName = shareName,
            showLang = showLang,
            typeIndex = typeIndex,
            selectedIndex = selectedIndex
        )
        return
    }
    state.typeIndex = typeIndex
    state.selectedIndex = selectedIndex
    controller.cachedTypeIndex = typeIndex
    controller.cachedSelectedIndex = selectedIndex
}

/**
 * Opens the take-photo poster page for the resolved store; without a positive store id it shows a
 * failure toast instead.
 */
fun onTakePoster(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    state: ShareShopPosterState,
    shop: Shop
) {
    val storeId = state.getStoreId(shop)
    if (storeId <= 0L) {
        Uni.showFailToast("请先选择店铺")
        return
    }
    onNavigate("pages/shop/share/modify/takephoto/takephoto", mapOf("storeId" to storeId))
}

/**
 * 直接删除海报（无需二次确认）
 */
internal suspend fun shareShopPosterComponentDeletePosterDirect(
    state: ShareShopPosterState,
    controller: ShareShopPosterController,
    shop: Shop,
    scope: CoroutineScope,
    typeIndex: Int,
    selectedIndex: Int,
): Boolean {
    // Returns false without any request when the indices no longer point at a poster, for example
    // when the list changed while the confirm dialog was open.
    val category = state.categories.getOrNull(typeIndex) ?: return false
    val item = category.list.getOrNull(selectedIndex)?.source ?: return false
    Uni.showLoading("删除中...")
    try {
        val msg = withContext(Dispatchers.IO) {
            // hidePoster receives the poster id, its type name (falling back to the category
            // name), a fixed true flag and the store id. Its message is used for the success
            // toast.
            shopPosterService.hidePoster(
                item.id,
                item.displayTypeName(category.name),
                true,
                state.getStoreId(shop)
            )
        }
        // Count taken before removal. A smaller count afterwards means the poster was the last one
        // in its category, and the whole category was removed.
        val categoryCount = state.categories.size
        state.categories = state.categories.removePoster(typeIndex, selectedIndex)
        val categoryRemoved = state.categories.size < categoryCount
        // Removals before the selection shift it back by one so it keeps pointing at the same
        // poster or category.
        if (categoryRemoved && typeIndex < state.typeIndex) {
            // Example: deleting the only poster of category 0 while category 2 is selected moves
            // typeIndex to 1, which is the same category.
            state.typeIndex -= 1
        } else if (!categoryRemoved && typeIndex == state.typeIndex && selectedIndex < state.selectedIndex) {
            state.selectedIndex -= 1
        }
        // Clamping afterwards covers deleting the selected poster itself or the last category.
        // Example: deleting the selected third of 3 posters leaves selectedIndex 2, which is
        // clamped to 1.
        state.typeIndex = state.typeIndex.coerceInList(state.categories)
        state.selectedIndex = state.selectedIndex.coerceInCategory(state.categories.getOrNull(state.typeIndex))
        controller.cachedCategories = state.categories
        controller.cachedInitialized = true
        controller.cachedTypeIndex = state.typeIndex
        controller.cachedSelectedIndex = state.selectedIndex
        // reset = false keeps the number of posters shown, but caps it at the new total.
        state.syncPosterBatchLoading(scope, false)
        // The server message is shown when it has one; otherwise the default success text is
        // shown.
        Uni.showSuccessToast(msg.ifBlank { "删除成功" })
        return true
    } catch (e: Exception) {
        logger.error("[ShareShopPoster] delete failed", e.message ?: "")
        Uni.showFailToast("删除失败，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
    return false
}

/**
 * 删除海报（弹窗确认后删除）
 */
internal fun shareShopPosterComponentDeletePoster(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    shop: Shop,
    typeIndex: Int,
    selectedIndex: Int
) {
    // Checks that the poster exists before showing the dialog. The indices captured now are used
    // after confirmation, and deletePosterDirect checks them again.
    state.categories.getOrNull(typeIndex)?.list?.getOrNull(selectedIndex) ?: return
    Uni.showModal(
        content = "确定删除此海报吗？",
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            if (result.confirm) {
                // Launched on the component scope because the dialog callback is not a coroutine.
                scope.launch {
                    shareShopPosterComponentDeletePosterDirect(
                        state,
                        controller,
                        shop,
                        scope,
                        typeIndex,
                        selectedIndex
                    )
                }
            }
        }
    )
}

/**
 * 绑定控制器的重新加载、刷新和分享回调
 */
internal fun DisposableEffectScope.shareShopPosterComponentControllerEffect(
    controller: ShareShopPosterController,
    scope: CoroutineScope,
    shop: Shop?,
    state: ShareShopPosterState,
    context: Context,
    shareScene: String
): DisposableEffectResult {
    // The lambdas capture this composition's shop, state, scope and share name. The effect runs
    // again when the controller, shop or shareName change, so the lambdas never hold an outdated
    // shop or name.
    controller.reload = {
        scope.launch {
            reload(shop, state, controller, context, shareScene, scope)
        }
    }
    controller.refreshFromState = {
        refreshFromState(controller, scope, state, context, shop, shareScene)
    }
    // The index is the share action code passed through share() to shareShopPosterImageByAction;
    // the poster comes from the current selection in the state.
    controller.toShare = { index ->
        scope.launch {
            share(state, scope, shop, shareScene, context, index)
        }
    }
    // On dispose the callbacks become no-ops, so a controller that lives on elsewhere cannot
    // launch work on a cancelled scope or a discarded state.
    return onDispose {
        controller.reload = {}
        controller.refreshFromState = {}
        controller.toShare = {}
    }
}

/**
 * 监听预览页切换海报的事件
 */
internal fun DisposableEffectScope.shareShopPosterComponentPreviewIndexEffect(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    controller: ShareShopPosterController,
    shop: Shop?,
    shareScene: String,
    preview: Boolean
): DisposableEffectResult {
    // Indices are read from the event with the current selection as the fallback argument, then
    // clamped against the current list. Example: typeIndex 9 with 3 categories becomes 2.
    val subscriptionId = EventUtil.on("shop_poster_preview_index") { payload ->
        val map = payload.asMap() ?: emptyMap()
        val typeIndex = map["typeIndex"].asInt(state.typeIndex).coerceInList(state.categories)
        val selectedIndex = map["selectedIndex"].asInt(state.selectedIndex)
            .coerceInCategory(state.categories.getOrNull(typeIndex))
        // Without a shop the preview gets no answer and keeps its poster.
        val currentShop = state.currentShop ?: shop ?: return@on
        scope.launch {
            fetchPreviewPayload(typeIndex, selectedIndex, state, controller, currentShop, shareScene, preview)
        }
    }
    return onDispose {
        // Unsubscribes, so events after dispose no longer touch this state.
        EventUtil.off(subscriptionId)
    }
}

/**
 * 监听自定义海报事件，无法直接处理时重新加载
 */
internal fun DisposableEffectScope.shareShopPosterComponentCustomPosterEffect(
    scope: CoroutineScope,
    state: ShareShopPosterState,
    shop: Shop?,
    controller: ShareShopPosterController,
    context: Context,
    shareScene: String
): DisposableEffectResult {
    val subscriptionId = EventUtil.on("shop_poster_custom") { payload ->
        val map = payload.asMap()
        // A payload that is not map-like becomes an empty map, which yields no poster. Any payload
        // without a poster falls back to a full reload, and that reload also reads any payload
        // left in storage.
        if (!controller.handleCustomPosterPayload(state, shop, map ?: emptyMap())) {
            scope.launch {
                reload(shop, state, controller, context, shareScene, scope)
            }
        }
    }
    return onDispose {
        EventUtil.off(subscriptionId)
    }
}

/**
 * Vertically scrolling layout: poster strip, category tabs, price and store actions, and the
 * caption panel, followed by 100dp of bottom space. All behaviour comes in through the callbacks.
 */
@Composable
private fun ShareShopPosterContent(
    state: ShareShopPosterState,
    modifier: Modifier,
    showMarketActions: Boolean,
    onIntroduceChange: (String) -> Unit,
    onType: (Int) -> Unit,
    onPosterClick: (Int, Int) -> Unit,
    onPosterLongClick: (Int, Int) -> Unit,
    onTakePoster: () -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onChangeIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
) {
    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PosterStrip(state, onPosterClick, onPosterLongClick, onTakePoster)
        PosterTypes(state.categories, state.typeIndex, onType)
        PosterTopActions(showMarketActions, onPrice, onShop)
        PosterIntroducePanel(state.introduce, onIntroduceChange, onSetIntroduce, onModifyIntroduce, onChangeIntroduce, onCopyIntroduce)
        Spacer(Modifier.height(100.dp))
    }
}

// Horizontal strip of poster thumbnails with a take-poster tile and per-item click handling.
@Composable
private fun PosterStrip(
    state: ShareShopPosterState,
    onPosterClick: (Int, Int) -> Unit,
    onPosterLongClick: (Int, Int) -> Unit,
    onTakePoster: () -> Unit
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.toFloat()

    // Scroll so that the selected poster sits in the middle of the viewport
    LaunchedEffect(state.typeIndex, state.selectedIndex){
        val selectedIndex = state.selectedIndex
        // minOf guards against a typeIndex past the end of the list. With an empty list lastIndex
        // is -1, so the loop below does not run.
        val typeIndex = minOf(state.typeIndex, state.categories.lastIndex)
        var targetIndex = 0
        for(i in 0 until typeIndex){
            targetIndex += state.categories[i].list.size
        }
        targetIndex += selectedIndex
        // Example on a 360dp screen with the third poster overall (index 2): the centre is 2 × 125
        // + 102.5 = 352.5, and the offset is 352.5 − (360 − 110) / 2 = 227.5dp, converted to
        // pixels before scrolling.
        val itemCenter = targetIndex * 125f + 102.5f
        val offset = itemCenter - (screenWidthDp - 110f) / 2f
        val targetPxRaw = with(density) { offset.dp.toPx() }.toInt()
        val targetPx = targetPxRaw.coerceAtLeast(0) // 左边界保护 丨 left-edge protection
        scrollState.animateScrollTo(targetPx, tween(300))
    }

    // Thumbnails sit in one plain scrolling Row, not a lazy list, so posterBatchRenderCount is
    // what limits how many compose at once.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(225.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .horizontalScroll(scrollState)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ✅ 1. 当前的“生成海报”按钮 丨 1. generate-poster button

        Image(
            painter = painterResource(id = R.drawable.take_poster),
            contentDescription = null,
            modifier = Modifier
                .width(90.dp)
                .height(120.dp)
                .clip(RoundedCornerShape(5.dp)) // ✅ 添加圆角 丨 Add rounded corners
                .clickable(onClick = { onTakePoster() }),
            contentScale = ContentScale.Crop // ✅ 裁切填充 丨 Crop-fill
        )

        Spacer(modifier = Modifier.width(12.5.dp)) // 与旁边内容拉开间距 丨 Spacing from adjacent content

        // ✅ 2. 横向滚动海报列表 丨 2. Horizontally scrolling poster list
        if (state.categories.isEmpty() && state.loading) {
            Text(
                text = "加载中...",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
        val margin = 12.5.dp
        // Counts posters across all categories, so rendering stops at posterBatchRenderCount
        // overall. break leaves only the inner loop, and each later category then breaks on its
        // first item.
        var poseterIndex = 0
        for ((catIndex, cat) in state.categories.withIndex()) {
            for ((itemIndex, item) in cat.list.withIndex()) {
                if (poseterIndex >= state.posterBatchRenderCount) break
                poseterIndex += 1
                val isSelected = state.typeIndex == catIndex && state.selectedIndex == itemIndex

                // Keyed by category and position, so each cell's remembered interaction source
                // stays with its slot across recompositions.
                key(catIndex, itemIndex) {
                    val interactionSource = remember { MutableInteractionSource() }

                    // The cell is 125dp wide (100dp plus 12.5dp on each side), which matches the
                    // 125 step used by the scroll effect and by dis below.
                    Box(modifier = Modifier
                        .width(margin * 2 + 100.dp)
                        .height(225.dp)
                        .combinedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onLongClick = { onPosterLongClick(catIndex, itemIndex) },
                            onClick = { onPosterClick(catIndex, itemIndex) }),
                        contentAlignment = Alignment.Center
                    ){
                        Column(
                            modifier = Modifier
                                .width(110.dp)
                                .height(225.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Converted with its category name, so posters with no type of their
                            // own take the category's name.
                            val value = item.source.toShareShopPosterItem(cat.name)
                            // dis is the poster's global index times the 125dp cell width, and
                            // scrollLeft is fixed at 0 here.
                            ShareShopPosterItemComponent(
                                poster = value,
                                qr = state.qr,
                                scrollLeft = 0f,
                                dis = item.index * 125f,
                            )
                        }
                        // The selection frame is drawn as a separate box over the poster, so the
                        // poster itself is not resized when selected.
                        if(isSelected){
                            Box(
                                modifier = Modifier
                                    .size(120.dp, 205.dp)
                                    .border(
                                        width = 5.dp,
                                        color = Color(0xFF00C400),
                                        shape = RoundedCornerShape(5.dp) // ✅ 使用给定圆角且避免溢出
                                    )
                            )
                        }
                    }
                }

            }
        }

    }

}

/**
 * Row of category tabs. The selected tab is highlighted, and a tap calls onType, which ignores the
 * tab already selected.
 */
@Composable
private fun PosterTypes(
    categories: List<ShareShopPosterViewCategory>,
    selectedTypeIndex: Int,
    onType: (Int) -> Unit,
) {
    val typeScrollState = rememberScrollState()
    val density = LocalDensity.current
    // Scrolls the tab row towards the selected type, assuming about 60dp per tab.
    LaunchedEffect(selectedTypeIndex) {
        typeScrollState.animateScrollTo(with(density) { (selectedTypeIndex * 60).dp.toPx() }.toInt(), animationSpec = tween(durationMillis = 300))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .horizontalScroll(typeScrollState)
            .padding(start = 5.dp, end = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every category gets a tab, including one whose poster list is empty.
        categories.forEachIndexed { index, category ->
            Text(
                category.name,
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { onType(index) }
                    .background(if (index == selectedTypeIndex) colorResource(R.color.color_C40000) else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = if (index == selectedTypeIndex) Color.White else colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/**
 * The price toggle is hidden for market shops; the store preview button always shows.
 */
@Composable
private fun PosterTopActions(
    showMarketActions: Boolean,
    onPrice: () -> Unit,
    onShop: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        if (showMarketActions) {
            PosterActionButton(text = "点击切换标价", modifier = Modifier.padding(end = 10.dp), onClick = onPrice)
        }
        PosterActionButton(text = "预览店铺", onClick = onShop)
    }
}

/**
 * Caption editor with a horizontally scrolling action row. The first two buttons pass 4 and 5 to
 * onSetIntroduce on tap and to onModifyIntroduce on long press. The last two change the template
 * and copy the caption.
 */
@Composable
private fun PosterIntroducePanel(
    introduce: String,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onChangeIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        PosterTextField(
            value = introduce,
            onValueChange = onIntroduceChange,
            modifier = Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 15.dp)
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(10.dp),
        )
        // 横向滚动操作菜单
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
            content = {
                PosterActionGroup(
                    text = "\u81ea\u5b9a\u4e49\u9996\u6587",
                    hint = "\u957f\u6309\u53ef\u81ea\u5b9a\u4e49\u6a21\u677f",
                    onClick = { onSetIntroduce(4) },
                    onLongClick = { onModifyIntroduce(4) },
                )
                PosterActionGroup(
                    text = "\u81ea\u5b9a\u4e49\u5c3e\u6587",
                    hint = "\u957f\u6309\u53ef\u81ea\u5b9a\u4e49\u6a21\u677f",
                    onClick = { onSetIntroduce(5) },
                    onLongClick = { onModifyIntroduce(5) },
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
                PosterActionGroup(
                    text = "\u66f4\u6362\u6587\u6848",
                    onClick = onChangeIntroduce,
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
                PosterActionGroup(
                    text = "\u590d\u5236\u6587\u6848",
                    onClick = onCopyIntroduce,
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
            },
        )
    }
}

/**
 * Text field whose decoration fades a placeholder in over the field while the value is empty. The
 * placeholder fills the inner field's box through matchParentSize.
 */
@Composable
private fun PosterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val placeholderColor = colorResource(id = R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = false,
        textStyle = TextStyle(
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontFamily = ShareTemplateFontFamily,
        ),
        cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
        decorationBox = @Composable { innerTextField ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                        content = {
                            innerTextField()
                            // 内容为空时显示占位提示
                            androidx.compose.animation.AnimatedVisibility(
                                visible = value.isEmpty(),
                                modifier = Modifier.matchParentSize(),
                                enter = fadeIn(),
                                exit = fadeOut(),
                                content = {
                                    Text(
                                        text = "请编写文案",
                                        modifier = Modifier.fillMaxWidth(),
                                        style = TextStyle(
                                            color = placeholderColor,
                                            fontSize = getDisplayService().getFontSize(14f).sp,
                                            fontFamily = ShareTemplateFontFamily,
                                        ),
                                        textAlign = TextAlign.Start,
                                    )
                                },
                            )
                        },
                    )
                },
            )
        },
    )
}

// 店铺介绍输入框的装饰：内容为空时显示提示文字
@Composable
fun PosterTextFieldDecoration(
    text: String,
    hintColor: Color,
    innerTextField: @Composable () -> Unit
) {
        // The hint is drawn before the field, so the field's text and cursor paint on top of it.
        // It also shows for text of only whitespace, unlike PosterTextField's placeholder, which
        // needs an empty value.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            if (text.isBlank()) {
                Text(
                    text = "填写店铺介绍...",
                    color = hintColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
            innerTextField()
        }
    }

/**
 * 操作按钮组 - 按钮+文本组合
 */
@Composable
private fun PosterActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PosterActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick
        )

        // A hint of "-" renders transparent, so groups without a hint keep the same height and the
        // buttons stay in line.
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(10f).sp
        )
    }
}

@Composable
private fun PosterActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state swaps the background colour, which stands in for the ripple turned off by
    // indication = null.
    val isPressed by interactionSource.collectIsPressedAsState()

    // 传入 onLongClick 时支持长按
    val clickModifier = if (onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick
        )
    } else {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    }

    // Clicks are handled after clip, background and border but before the padding, so the whole
    // button, padding included, responds to touch.
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(
                color = colorResource(
                    if (isPressed) R.color.color_pressed
                    else R.color.color_FFFFFF,
                )
            )
            .border(
                width = 0.5.dp, color = colorResource(R.color.color_DCDCDC),
                shape = shape
            )
            .then(clickModifier)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Strict identity by url, used when removing duplicates on insert.
 */
private fun ShopPosterItem.sameIdentity(other: ShopPosterItem): Boolean {
    // A non-blank url must match, and two blank urls never match.
    return url.isNotBlank() && url == other.url
}

/**
 * Used by reload to decide that a pending custom poster has reached the server list.
 */
internal fun ShopPosterItem.sameIdentityLoose(other: ShopPosterItem): Boolean {
    if (sameIdentity(other)) return true
    // Falls back to a set id (0 is unset). insertPosterToHead dedups with the strict check, so
    // posters that share only an id are kept there.
    return id != 0 && id == other.id
}

// === 合成海报 JPG ===

private const val TAG = "ShareShopPoster"

/**
 * Turns the callback-based album save into a suspend call: the deferred completes on whichever
 * callback fires first, and await suspends until then.
 */
private suspend fun saveImageToAlbumAwait(imagePath: String): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        filePath = imagePath,
        success = { deferred.complete(true) },
        fail = { deferred.complete(false) }
    )
    return deferred.await()
}

/**
 * Draws the JPEG to share: a white canvas 750px wide, with its height scaled by the poster's info
 * ratio. The poster image is stretched over it and the QR code placed on a bordered square
 * according to the style. The file goes into the app cache directory, and the absolute path is
 * returned, or an empty string on any failure.
 */
internal fun exportShopPosterImage(
    context: Context,
    poster: ShopPosterItem,
    qrcodeUrl: String
): String {
    return try {
        val p = poster.normalize()
        val info = p.info ?: PosterInfo(1080, 1980)
        val style = p.style ?: PosterStyle(position = "left", top = 0, right = 0, left = 0, qrSize = 120, qrBorder = "#FFFFFF")

        // 按画布宽度等比缩放，导出图统一按 750px 输出。
        val targetWidth = 750
        // Example: info 1080×1980 gives ratio 750/1080 ≈ 0.694 and height 1375. A width of 0 falls
        // back to 750, which gives ratio 1.
        val ratio = targetWidth.toFloat() / (info.width.takeIf { it > 0 } ?: 750).toFloat()
        val targetHeight = (info.height * ratio).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(AndroidColor.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val posterBitmap = decodeShopPosterBitmap(context, p.posterImageUrl())
        // A poster image that fails to load leaves the white background; only a QR image that
        // cannot be loaded stops the export.
        if (posterBitmap != null) {
            val dst = RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat())
            canvas.drawBitmap(posterBitmap, null, dst, paint)
            posterBitmap.recycle()
        }

        val qrBitmap = decodeShopPosterBitmap(context, qrcodeUrl)
        // A non-blank QR source that fails to decode aborts the export and recycles the canvas
        // bitmap. A blank source exports the poster without a QR code.
        if (qrBitmap == null && qrcodeUrl.isNotBlank()) {
            logger.error("[$TAG] export image failed", "qr image unavailable")
            bitmap.recycle()
            return ""
        }
        if (qrBitmap != null) {
            // Style values are in the info's coordinate space and scaled by the same ratio.
            // Example: qrSize 120 at ratio 0.694 gives about 83px.
            val qrSize = (style.qrSize * ratio).coerceAtLeast(1f)
            val top = style.top * ratio
            val right = style.right * ratio
            // Right anchoring measures from the right edge, x = 750 − right − qrSize; any other
            // position uses the scaled left value.
            val x = if (style.position == "right") targetWidth - right - qrSize else style.left * ratio
            val qrRect = RectF(x, top, x + qrSize, top + qrSize)

            val qrBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = parsePosterColor(style.qrBorder)
            }
            // The border reaches 6px beyond the QR square on every side, the same as the 6 and 12
            // offsets in toPreviewPosterCompose.
            val padding = 6f
            val borderRect = RectF(
                qrRect.left - padding,
                qrRect.top - padding,
                qrRect.right + padding,
                qrRect.bottom + padding
            )
            canvas.drawRect(borderRect, qrBorderPaint)
            canvas.drawBitmap(qrBitmap, null, qrRect, paint)
            qrBitmap.recycle()
        }

        val dir = File(context.cacheDir, "share_shop_poster")
        if (!dir.exists()) dir.mkdirs()
        // A timestamp in the name gives each export its own file in the cache subdirectory.
        val output = File(dir, "shop_poster_${System.currentTimeMillis()}.jpg")
        // use closes the stream after JPEG compression at quality 95.
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
        bitmap.recycle()
        output.absolutePath
    } catch (e: Exception) {
        logger.error("[$TAG] export image failed", e.message ?: "")
        ""
    }
}

/**
 * Loads a bitmap from an http(s) URL, a content URI, a file URI or a plain path. Blank input, any
 * thrown error and a decoder returning null all give null.
 */
private fun decodeShopPosterBitmap(context: Context, source: String): Bitmap? {
    val value = source.trim()
    if (value.isBlank()) return null
    return try {
        when {
            value.startsWith("http://") || value.startsWith("https://") -> {
                // The network read blocks, so this has to run off the main thread; share calls the
                // export under Dispatchers.IO.
                URL(value).openStream().use { BitmapFactory.decodeStream(it) }
            }
            value.startsWith("content://") -> {
                context.contentResolver.openInputStream(Uri.parse(value))?.use { BitmapFactory.decodeStream(it) }
            }
            value.startsWith("file://") -> BitmapFactory.decodeFile(value.removePrefix("file://"))
            else -> BitmapFactory.decodeFile(value)
        }
    } catch (e: Throwable) {
        null
    }
}

/**
 * A blank value falls back to white, and any string that Color.parseColor rejects also yields
 * white.
 */
private fun parsePosterColor(value: String): Int {
    return try {
        AndroidColor.parseColor(value.trim().ifBlank { "#FFFFFF" })
    } catch (e: Throwable) {
        AndroidColor.WHITE
    }
}

/**
 * 构建海报分类：
 * - 分类为空且 todayList 非空时，用 todayList 兜底成"默认海报"页签；
 * - 否则按分类构建，跳过隐藏分类与收藏分类。
 */
private fun buildPosterCategories(
    source: List<ShopPosterCategory>,
    todayList: List<ShopPosterItem>
): List<ShareShopPosterViewCategory> {
    if (source.isEmpty() && todayList.isNotEmpty()) {
        val list = todayList.filter { !it.isHidden }.map { ShareShopPosterViewItem(source = it.normalize("默认海报")) }
        return listOf(ShareShopPosterViewCategory(id = 0, name = "默认海报", list = list)).reindexPosterItems()
    }
    // offset counts every source category, hidden ones included, so a fallback id is the
    // category's position in the server list.
    var offset = 0
    val categories = source.mapNotNull { category ->
        val index = offset
        offset += 1
        if (category.isHidden || category.name.isFavoriteCategory()) return@mapNotNull null
        // Categories named like today or default posters that come back empty are filled from the
        // today list; hidden posters are then filtered out in both cases.
        val rawList = if (category.name.isTodayOrDefaultCategory() && category.list.isEmpty()) todayList else category.list
        val list = rawList
            .filter { !it.isHidden }
            .map { it.normalize(category.name) }
        // A non-positive server id is replaced by the category's position.
        ShareShopPosterViewCategory(
            id = if (category.id > 0) category.id else index,
            name = category.name,
            list = list.map { ShareShopPosterViewItem(source = it) }
        )
    }
    return categories.reindexPosterItems()
}

private fun List<ShareShopPosterViewCategory>.reindexPosterItems(): List<ShareShopPosterViewCategory> {
    // 为所有分类下的海报重新分配连续的全局下标。
    var next = 0
    // Example: categories of 2 and 3 posters get indices 0, 1 and then 2, 3, 4.
    return map { category ->
        category.copy(list = category.list.map { item ->
            item.copy(index = next).also { next += 1 }
        })
    }
}

private fun List<ShareShopPosterViewCategory>.insertPosterToHead(
    poster: ShopPosterItem
): List<ShareShopPosterViewCategory> {
    // 先删除所有重复项，再插到第一个分类头部；没有分类时创建 id=0 的"默认海报"分类。
    val item = poster.normalize("默认海报")
    val inserted = ShareShopPosterViewItem(source = item, index = 0)
    if (isEmpty()) {
        return listOf(ShareShopPosterViewCategory(0, "默认海报", listOf(inserted))).reindexPosterItems()
    }
    // Categories emptied by removing the duplicate are dropped. If every category is emptied, one
    // empty category with the first category's id and name is kept to receive the poster.
    val cleared = mapNotNull { category ->
        val filtered = category.list.filterNot { it.source.sameIdentity(item) }
        if (filtered.isEmpty()) null else category.copy(list = filtered)
    }.ifEmpty {
        listOf(ShareShopPosterViewCategory(first().id, first().name.ifBlank { "默认海报" }, emptyList()))
    }
    val first = cleared.first()
    // Example: [A: x, y] and [B: z], with a poster whose url matches y, become [A: new, x] and [B:
    // z], indexed 0 to 2.
    return (listOf(first.copy(list = listOf(inserted) + first.list)) + cleared.drop(1)).reindexPosterItems()
}

/**
 * Loose match by url or by a set id, scanning every category.
 */
private fun List<ShareShopPosterViewCategory>.hasPosterLoose(poster: ShopPosterItem): Boolean {
    return any { category -> category.list.any { it.source.sameIdentityLoose(poster) } }
}

internal fun List<ShareShopPosterViewCategory>.removePoster(
    typeIndex: Int,
    selectedIndex: Int
): List<ShareShopPosterViewCategory> {
    // 只删除 typeIndex 分类中 selectedIndex 处的海报；分类为空时整个移除。
    val removed = mapIndexedNotNull { currentTypeIndex, category ->
        if (currentTypeIndex != typeIndex) category
        else {
            // An out-of-range selectedIndex removes nothing, but the list is still reindexed.
            val nextList = category.list.filterIndexed { index, _ -> index != selectedIndex }
            if (nextList.isEmpty()) null else category.copy(list = nextList)
        }
    }
    return removed.reindexPosterItems()
}

/**
 * Fills blank fields so every poster can be drawn and labelled. Type falls back to name, then to
 * the category name, then to a fixed literal, and name falls back to type. A missing or
 * non-positive info becomes 1080×1980, and a missing style becomes a left-anchored 120 QR with a
 * white border.
 */
private fun ShopPosterItem.normalize(categoryName: String = ""): ShopPosterItem {
    // icon is resolved first so url can fall back to it; when both are blank, both stay blank.
    val icon = this.icon.ifBlank { this.url }
    val url = this.url.ifBlank { icon }
    val posterType = this.posterType.ifBlank { this.name }.ifBlank { categoryName }.ifBlank { "自定义" }
    val name = this.name.ifBlank { posterType }
    val info = this.info?.takeIf { it.width > 0 && it.height > 0 } ?: PosterInfo(1080, 1980)
    val style = this.style ?: PosterStyle(position = "left", top = 0, right = 0, left = 0, qrSize = 120, qrBorder = "#FFFFFF")
    return copy(icon = icon, url = url, posterType = posterType, name = name, style = style, info = info)
}

// Scales the poster to a 750rpx wide preview and overlays the bordered QR code on it.
private fun ShopPosterItem.toPreviewPosterCompose(qr: String): Map<String, Any> {
    val item = normalize()
    val info = item.info ?: PosterInfo(1080, 1980)
    val style = item.style ?: PosterStyle("left", 0, 0, 0, qrSize = 120, qrBorder = "#FFFFFF")
    val width = info.width.takeIf { it > 0 } ?: 750
    val scale = 750f / width
    val drawHeight = (info.height * scale).toInt().coerceAtLeast(1)
    var previewQrSize = (style.qrSize * scale).toInt().coerceAtLeast(1)
    val top = (style.top * scale).toInt()
    val left = (style.left * scale).toInt()
    val right = (style.right * scale).toInt()
    // Same placement rule as the export: right anchoring puts the QR code at 750 − right − size,
    // and any other position uses left.
    val qrLeft = if (style.position == "right") 750 - right - previewQrSize else left

    // Two layers. The first is the poster image filling the canvas. The second is a wrapper placed
    // 6rpx up and left of the QR position, holding a square 12rpx larger in the border colour,
    // with the QR image set 6rpx inside, so the border is 6rpx on each side.
    return listOf(
        mapOf(
            "type" to "image",
            "src" to item.posterImageUrl(),
            "css" to mapOf(
                "width" to "750rpx",
                "height" to "${drawHeight}rpx",
                "background" to "white",
                "position" to "fixed",
                "top" to "0",
                "left" to "0",
                "zIndex" to 0,
                "objectFit" to "fill"
            )
        ),
        mapOf(
            "type" to "view",
            "css" to mapOf(
                "width" to "750rpx",
                "position" to "fixed",
                "top" to "${top - 6}rpx",
                "left" to "${qrLeft - 6}rpx",
                "zIndex" to 1
            ),
            "views" to listOf(
                mapOf(
                    "type" to "view",
                    "css" to mapOf(
                        "width" to "${previewQrSize + 12}rpx",
                        "height" to "${previewQrSize + 12}rpx",
                        "background" to (style.qrBorder.takeIf { it.isNotBlank() } ?: "#FFFFFF")
                    ),
                    "views" to listOf(
                        mapOf(
                            "type" to "image",
                            "src" to qr.trim(),
                            "css" to mapOf(
                                "width" to "${previewQrSize}rpx",
                                "height" to "${previewQrSize}rpx",
                                "marginTop" to "6rpx",
                                "marginLeft" to "6rpx"
                            )
                        )
                    )
                )
            )
        )
    ).let { views ->
        mapOf(
            "name" to item.displayTypeName(),
            "size" to mapOf("width" to 750, "height" to drawHeight),
            "img" to item.posterImageUrl(),
            "poster" to mapOf(
                "css" to mapOf("width" to "750rpx", "height" to "${drawHeight}rpx"),
                "views" to views
            )
        )
    }
}

/**
 * Adapts a poster to the thumbnail component's model: sizes are at least 1, a blank position
 * becomes "left", and style numbers become floats.
 */
private fun ShopPosterItem.toShareShopPosterItem(categoryName: String): ShareShopPosterItem {
    val item = normalize(categoryName)
    val info = item.info ?: PosterInfo(1080, 1980)
    val style = item.style ?: PosterStyle(position = "left", qrSize = 120, qrBorder = "#FFFFFF")
    return ShareShopPosterItem(
        icon = item.icon,
        url = item.url,
        posterType = item.posterType,
        info = PosterItemPosterInfo(
            width = info.width.coerceAtLeast(1),
            height = info.height.coerceAtLeast(1)
        ),
        style = PosterItemPosterStyle(
            position = style.position.ifBlank { "left" },
            top = style.top.toFloat(),
            left = style.left.toFloat(),
            right = style.right.toFloat(),
            qrSize = style.qrSize.toFloat()
        )
    )
}

/**
 * icon is preferred for drawing, and url is the fallback.
 */
private fun ShopPosterItem.posterImageUrl(): String {
    return icon.ifBlank { url }
}

/**
 * Same fallback chain as posterType in normalize.
 */
internal fun ShopPosterItem.displayTypeName(categoryName: String = ""): String {
    return posterType.ifBlank { name }.ifBlank { categoryName }.ifBlank { "自定义" }
}

private fun String.normalizePosterUrl(): String {
    val value = trim()
    if (value.isBlank()) return ""
    if (value.contains("android_custom_event=")) return value
    return value.substringBefore("?")
}

/**
 * Whitespace is stripped before matching, so spaced variants of the name still match. The same
 * applies to the check below.
 */
private fun String.isFavoriteCategory(): Boolean {
    val normalized = replace("\\s".toRegex(), "")
    return normalized.contains("已收藏")
}

private fun String.isTodayOrDefaultCategory(): Boolean {
    val normalized = replace("\\s".toRegex(), "")
    return normalized.contains("今日推荐") || normalized.contains("默认海报")
}

/**
 * An empty list yields 0 instead of an invalid range, and callers then get null from getOrNull(0).
 */
internal fun Int.coerceInList(categories: List<ShareShopPosterViewCategory>): Int {
    if (categories.isEmpty()) return 0
    return coerceIn(0, categories.lastIndex)
}

/**
 * A null or empty category gives 0; otherwise the index is clamped to the last poster.
 */
internal fun Int.coerceInCategory(category: ShareShopPosterViewCategory?): Int {
    val count = category?.list?.size ?: 0
    if (count <= 0) return 0
    return coerceIn(0, count - 1)
}

/**
 * A null shop counts as not a market shop.
 */
private fun Shop?.isMarketShop(): Boolean {
    return this?.market == true || this?.marketShop == true
}

/**
 * Prefers the logged-in user's id and falls back to userService.runtimeUserId when that id is not
 * positive.
 */
private fun runtimeUserId(): Long {
    return userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
}

/**
 * Data that is not a map gives empty texts, which setIntroduce treats as nothing to apply.
 */
private fun Any?.toCustomIntroduceData(): PosterCustomIntroduceData {
    val row = asMap() ?: emptyMap()
    return PosterCustomIntroduceData(
        frontText = row["frontText"].asString(),
        endText = row["endText"].asString()
    )
}

private fun Any?.asShopPosterItem(): ShopPosterItem? {
    if (this is ShopPosterItem) return normalize()
    val row = asMap() ?: return null
    val icon = row["icon"].asString(row["url"].asString())
    val url = row["url"].asString(icon)
    return ShopPosterItem(
        id = row["id"].asInt(),
        icon = icon,
        url = url,
        posterType = row["posterType"].asString(row["name"].asString("自定义")),
        name = row["name"].asString(),
        style = row["style"].asMap()?.toPosterStyle(),
        info = row["info"].asMap()?.toPosterInfo(),
        isOld = row["isOld"].asBoolean(),
        mirror = row["mirror"].asBoolean(),
        isFavorite = row["isFavorite"].asBoolean(),
        isHidden = row["isHidden"].asBoolean(),
        showMenu = row["showMenu"].asBoolean()
    ).normalize()
}

// Builds a poster item from a custom poster event payload; the URLs get a cache-busting
// parameter so a re-uploaded poster is not served from an old cache entry.
private fun Any?.asCustomPosterEventItem(): ShopPosterItem? {
    if (this is ShopPosterItem) return normalize("默认海报")
    val row = asMap() ?: return null
    // Candidate records in priority order: the payload itself, then its poster, uploadPoster and
    // generatePoster entries, each followed by its nested poster, data and data.poster maps.
    val records = mutableListOf<Map<String, Any?>>()
    records.appendPosterRecordCandidate(row)
    records.appendPosterRecordCandidate(row["poster"])
    records.appendPosterRecordCandidate(row["uploadPoster"])
    records.appendPosterRecordCandidate(row["generatePoster"])
    // Type, name, style and info search the upload and generated records first and the top-level
    // row last, the opposite of the URL order.
    val styleRecords = mutableListOf<Map<String, Any?>>()
    styleRecords.appendPosterRecordCandidate(row["uploadPoster"])
    styleRecords.appendPosterRecordCandidate(row["generatePoster"])
    styleRecords.appendPosterRecordCandidate(row["poster"])
    styleRecords.appendPosterRecordCandidate(row)
    val uploadedUrl = row["uploadedUrl"].asString()
    // icon prefers image fields and url prefers the url field, each falling back to the other, so
    // a payload with only img fills both.
    val iconUrl = records.pickPosterString("icon", "img", "firstImg", "bg", "url", "posterUrl")
        .ifBlank { uploadedUrl }
    val plainUrl = records.pickPosterString("url", "icon", "img", "firstImg", "bg", "posterUrl")
        .ifBlank { iconUrl }
    if (iconUrl.isBlank() && plainUrl.isBlank()) return null
    // The event time, or the current time when it is absent, feeds the cache-buster, and a missing
    // id is derived from it. Example: time 5000000000 gives 5000000000 mod 2147483647 = 705032706.
    val time = row["time"].asLong(System.currentTimeMillis()).takeIf { it > 0L } ?: System.currentTimeMillis()
    val id = records.pickPosterLong("id", "posterId").takeIf { it > 0L } ?: (time % Int.MAX_VALUE).coerceAtLeast(1L)
    // time is always positive at this point, so it is the value that goes into the cache-buster.
    val eventIdentity = time.takeIf { it > 0L } ?: id
    val posterType = styleRecords.pickPosterString("posterType", "type", "name").ifBlank { "自定义" }
    val name = styleRecords.pickPosterString("name", "posterType", "type").ifBlank { posterType }
    return ShopPosterItem(
        id = id.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        icon = iconUrl.appendPosterCacheBuster("android_custom_event", eventIdentity),
        url = plainUrl.appendPosterCacheBuster("android_custom_event", eventIdentity),
        posterType = posterType,
        name = name,
        style = styleRecords.firstNotNullOfOrNull { it["style"].asMap()?.toPosterStyle() },
        info = styleRecords.firstNotNullOfOrNull { it["info"].asMap()?.toPosterInfo() },
        isOld = row["isOld"].asBoolean(),
        mirror = row["mirror"].asBoolean(),
        isFavorite = row["isFavorite"].asBoolean(),
        isHidden = row["isHidden"].asBoolean(),
        showMenu = row["showMenu"].asBoolean()
    ).normalize("默认海报")
}

/**
 * Adds the map form of source, its poster map, its data map and data's poster map, in that order.
 * A source that is not a map adds nothing, so missing keys are harmless.
 */
private fun MutableList<Map<String, Any?>>.appendPosterRecordCandidate(source: Any?) {
    source.asMap()?.let { row ->
        add(row)
        row["poster"].asMap()?.let(::add)
        val data = row["data"].asMap()
        if (data != null) {
            add(data)
            data["poster"].asMap()?.let(::add)
        }
    }
}

/**
 * Returns the first non-blank trimmed value, scanning rows in order and, within each row, fields
 * in the order given. The non-local return ends the whole function at the first hit.
 */
private fun List<Map<String, Any?>>.pickPosterString(vararg fields: String): String {
    forEach { row ->
        fields.forEach { field ->
            row[field].asString().trim().takeIf(String::isNotBlank)?.let { return it }
        }
    }
    return ""
}

/**
 * Same scan, looking for the first positive number; 0 means none was found.
 */
private fun List<Map<String, Any?>>.pickPosterLong(vararg fields: String): Long {
    forEach { row ->
        fields.forEach { field ->
            row[field].asLong().takeIf { it > 0L }?.let { return it }
        }
    }
    return 0L
}

/**
 * Only http(s) URLs get the parameter, and only once. A URL already containing "?" gets
 * "&key=value" appended; otherwise it gets "?key=value".
 */
private fun String.appendPosterCacheBuster(cacheKey: String, cacheValue: Long): String {
    val value = trim()
    if (value.isBlank()) return ""
    if (!value.startsWith("http://") && !value.startsWith("https://")) return value
    if (value.contains("$cacheKey=")) return value
    return value + (if (value.contains("?")) "&" else "?") + cacheKey + "=" + cacheValue
}

/**
 * The fallback values passed for position, qrSize and qrBorder match the ones normalize uses.
 */
private fun Map<String, Any?>.toPosterStyle(): PosterStyle {
    return PosterStyle(
        position = this["position"].asString("left"),
        top = this["top"].asInt(),
        left = this["left"].asInt(),
        right = this["right"].asInt(),
        layout = this["layout"].asString(),
        textColor = this["textColor"].asString(),
        lineColor = this["lineColor"].asString(),
        qrSize = this["qrSize"].asInt(120),
        qrBorder = this["qrBorder"].asString("#FFFFFF")
    )
}

/**
 * The 1080×1980 fallbacks match normalize, which still replaces a size that is not positive.
 */
private fun Map<String, Any?>.toPosterInfo(): PosterInfo {
    return PosterInfo(
        width = this["width"].asInt(1080),
        height = this["height"].asInt(1980),
        imgW = this["imgW"].asInt(),
        imgH = this["imgH"].asInt(),
        bottom = this["bottom"].asInt()
    )
}

// Helpers that read loosely typed values from JSON objects, JSON strings or maps into shops,
// maps and primitive types.

private fun Any?.asShopOrNull(): Shop? {
    // A Shop passes through unchanged. A map or JSON string is rebuilt with only the fields listed
    // here, and each missing or unreadable field becomes empty, 0 or false.
    if (this is Shop) return this
    val raw = this.asMap() ?: return null
    val uinfo = raw["uinfo"].asMap() ?: emptyMap()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"]?.asStringValue().orEmpty(),
            phone = uinfo["phone"]?.asStringValue().orEmpty(),
            portraitUrl = uinfo["portraitUrl"]?.asStringValue().orEmpty(),
            nickname = uinfo["nickname"]?.asStringValue().orEmpty(),
            userId = uinfo["userId"]?.asIntValue() ?: 0,
        ),
        storeId = raw["storeId"]?.asIntValue() ?: 0,
        storeName = raw["storeName"]?.asStringValue().orEmpty(),
        storePortrait = raw["storePortrait"]?.asStringValue().orEmpty(),
        storeOwner = raw["storeOwner"]?.asIntValue() ?: 0,
        market = raw["market"]?.asBooleanValue() ?: false,
        marketShop = raw["marketShop"]?.asBooleanValue() ?: false,
    )
}

// "code" wins; "status" is the fallback when "code" can't be read as a number.
private fun Map<String, Any?>.responseCode(): Int = this["code"].asIntValue(this["status"].asIntValue())

/**
 * Accepts maps (with keys turned into strings), JSONObjects and JSON object strings. JSON null,
 * blank or unparsable strings and any other type give null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
    is JSONObject -> value.toMap()
    is String -> {
        val text = value.trim()
        if (text.isEmpty()) null else runCatching { JSONObject(text).toMap() }.getOrNull()
    }
    else -> null
}

/**
 * Shallow conversion: nested objects and arrays stay org.json values, which is why asMap also
 * accepts JSONObject when they are read later.
 */
private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, optValue(key))
    }
}

/**
 * A missing key and an explicit JSON null both become Kotlin null.
 */
private fun JSONObject.optValue(key: String): Any? {
    if (!has(key)) return null
    val raw = opt(key)
    return if (raw == JSONObject.NULL) null else raw
}

/**
 * Numbers are truncated, and numeric strings parse as Int or else through Double, so " 12.7 "
 * gives 12. Booleans map to 1 or 0, and anything else gives the default. Example: responseCode
 * reads a code of "200" as 200.
 */
private fun Any?.asIntValue(default: Int = 0): Int = when (val value = this) {
    null, JSONObject.NULL -> default
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun Any?.asLongValue(default: Long = 0L): Long = when (val value = this) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Numbers and booleans are turned into strings; other objects, such as nested maps, give the
 * default.
 */
private fun Any?.asStringValue(default: String = ""): String = when (val value = this) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Numbers count as true when non-zero after toInt, so 0.5 counts as false. Strings are trimmed and
 * lowercased before matching, and unrecognized ones give the default.
 */
private fun Any?.asBooleanValue(default: Boolean = false): Boolean = when (val value = this) {
    null, JSONObject.NULL -> default
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes", "是", "开启" -> true
        "0", "false", "n", "no", "否", "关闭" -> false
        else -> default
    }
    else -> default
}

private fun State<Boolean>.readBooleanState(): Boolean = value
