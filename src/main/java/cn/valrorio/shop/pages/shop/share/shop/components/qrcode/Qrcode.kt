/*
 * Builds the share-shop page: it fetches a share link and QR code image URL for a store, lets the
 * user adjust the price display mode and the introduce text, and shares a rendered QR image. The
 * composable wires a caller-held ShareShopQrcodeController to coroutines in its own scope and
 * keeps one ShareShopQrcodeState that every helper reads and mutates. Data flows from reload,
 * which resolves the shop and resets per-store fields, into getQrcode, whose request counter makes
 * only the newest request write state.url. share reuses or fetches that URL, draws a 500px PNG
 * with an optional portrait, and dispatches it by action. The remaining code is layout composables
 * and lenient parsers for loosely typed maps, JSON and strings.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.style.TextOverflow
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.roundToInt

private val logger = Logger("ShareShopQrcode")

private const val STORES_ROUTE = "pages/shop/stores/stores/stores"
private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

private const val EXPORT_SIZE = 500
private const val EXPORT_QR_MARGIN = 10f
private const val EXPORT_PORTRAIT_SIZE = 140f
private const val EXPORT_PORTRAIT_BORDER = 5f

private const val INTRODUCE_MAX_LENGTH = 2000

/**
 * Route entry point: it reads "controller", "shop", "shareName", "shareLanguageCode" and
 * "skipInitialReload" from params, and a missing or wrongly typed value falls back to its default.
 * "shop" may be a Shop, a map, a JSONObject or a JSON string, since asShopOrNull accepts each of
 * these.
 */
@Composable
fun ShopShareShopComponentsQrcodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Reuse a controller handed in through the params, otherwise create a new one.
    val controller = remember(params) {
        // Keyed on params, so a new params map without a controller yields a fresh controller
        // instead of reusing the previous one.
        params["controller"] as? ShareShopQrcodeController ?: ShareShopQrcodeController()
    }

    ShareShopQrcodeComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        skipInitialReload = params["skipInitialReload"].asBoolean(),
        onNavigate = onNavigate,
    )
}

/**
 * Binds a controller and a remembered state to this composition, reloads when the store id or
 * language changes, and routes every UI action to the suspend helpers through the composition's
 * coroutine scope.
 */
@Composable
fun ShareShopQrcodeComponent(
    controller: ShareShopQrcodeController = ShareShopQrcodeController(),
    shop: Shop? = null,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",

    skipInitialReload: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered flag, so the initial reload is skipped at most once during this composable's
    // lifetime.
    var skippedInitialReload by remember { mutableStateOf(false) }
    // Remembered without keys, so the state outlives changes of shop or language; reload compares
    // store ids to decide whether per-store fields must be reset.
    val state = remember { ShareShopQrcodeState() }

    // Re-keyed on every value the lambdas capture, so the controller always calls with the current
    // shop, name and language; onDispose swaps in no-ops so calls after this composable leaves do
    // nothing and drop their references to its state and context.
    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        // Each call starts a separate coroutine; overlapping reloads are settled in getQrcode,
        // where only the newest request may write state.url.
        controller.reload = {
            scope.launch { reload(shop, state, shareLanguageCode, shareName) }
        }
        // Taps arriving while a share is running start a coroutine that returns at once, because
        // share checks state.sharing first.
        controller.toShare = { action ->
            scope.launch { share(state, scope, shareLanguageCode, shop, shareName, context, action) }
        }
        onDispose {
            controller.reload = {}
            controller.toShare = {}
        }
    }

    // 初始化店铺信息
    LaunchedEffect(shop?.storeId, shareLanguageCode) {
        // 需要时跳过首次加载, 之后的变化照常刷新
        if (skipInitialReload && !skippedInitialReload) {
            // Writing this flag does not restart the effect, because its keys are only the store
            // id and the language; the next change of either reloads normally.
            skippedInitialReload = true
            return@LaunchedEffect
        }
        // A key change cancels the running effect before starting the new one, which is the
        // cancellation that the ensureActive check in reload relies on.
        reload(shop, state, shareLanguageCode, shareName)
    }

    // The introduce, price and preview actions need the shop; before it has loaded they do nothing.
    ShareShopQrcodeContent(
        state,
        modifier,
        onQrClick = { state.updateQrIndex(it) },
        onIntroduceChange = { state.updateIntroduce(it) },
        onSetIntroduce = { i -> (state.currentShop ?: shop)?.let { scope.launch { setIntroduce(state, it, i) } } },
        onModifyIntroduce = { i -> (state.currentShop ?: shop)?.let { modifyIntroduce(onNavigate, state, it, i) } },
        onSwitchIntroduce = { onIntroduce(state) },
        onCopyIntroduce = { copyIntroduce(state, true) },
        onPrice = { (state.currentShop ?: shop)?.let { onPrice(state, scope, shareLanguageCode, it, shareName) } },
        onShop = { (state.currentShop ?: shop)?.let { scope.launch { onShop(state, onNavigate, it) } } }
    )
}

/**
 * Resolves the store id from state.currentShop first, then from the given shop, falling back to
 * shopService when the id is null or not positive. The given shop is consulted only when
 * currentShop is null: a currentShop with storeId 0 skips the argument and goes straight to
 * shopService.
 */
private fun getStoreId(state: ShareShopQrcodeState, shop: Shop?): Long {
    return (state.currentShop ?: shop)?.storeId?.toLong()?.takeIf { it > 0 } ?: shopService.getStoreId()
}

/**
 * Sets the template index and its text together; with no current shop the store name is "", and
 * any index other than 0 or 1 gives empty text.
 */
private fun initIntroduce(state: ShareShopQrcodeState, index: Int) {
    state.introduceIndex = index
    state.introduce = initialIntroduce(index, state.currentShop?.storeName ?: "")
}

// Requests a share token for the store, then turns its link into a QR code image URL.
private suspend fun getQrcode(
    state: ShareShopQrcodeState,
    languageName: String?,
    shop: Shop?,
    shareShopName: String?,
    showProgress: Boolean
): String {
    // Without a positive user id and store id there is nothing to request, so the code is cleared
    // and no network call is made.
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0 || storeId <= 0) {
        state.url = ""
        return ""
    }
    // Each call claims the next request number, and its results are applied only if no newer call
    // has started meanwhile. Example: reload takes request 3, onPrice then takes 4; when request
    // 3's token arrives the counter reads 4, so request 3 returns "" and leaves state.url to
    // request 4.
    val requestId = ++state.qrcodeRequest
    // share passes showProgress false because it manages its own loading indicator.
    if (showProgress) Uni.showLoading("请稍候...")
    return try {
        val shareLanguageCode = languageName
        // The token request carries state.fuzzyIndex, so the link reflects the price display mode;
        // onPrice therefore requests a new code after changing it.
        val tokenMap = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "other/get/share/token",
                mapOf(
                    "userId" to userId,
                    "name" to shareShopName,
                    "type" to "微店",
                    "typeId" to storeId,
                    "shareType" to "海报",
                    "shareData" to 0,
                    "fuzzyPriceType" to state.fuzzyIndex,
                    "addCoin" to false,
                    "lang" to shareLanguageCode
                )
            )
        }
        // Stale check made before the response is inspected, so an outdated failure cannot blank a
        // newer result.
        if (state.qrcodeRequest != requestId) return ""
        // responseCode reads "code" and falls back to "status"; anything but 200 clears the code.
        if (tokenMap.responseCode() != 200) {
            state.url = ""
            ""
        } else {
            // "data" may be a Map, a JSONObject or a JSON string, because asMap handles all three;
            // a missing href gives "".
            val href = tokenMap["data"].asMap()?.get("href").asString()
            if (href.isBlank()) {
                state.url = ""
                ""
            } else {
                // Second step: turns the share link into a QR image; its "data" is read as a
                // string URL, and a missing or non-scalar value becomes "".
                val qrMap = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        "other/make/qrcode",
                        mapOf(
                            "text" to href,
                            "logo" to "",
                            "size" to 480
                        )
                    )
                }
                val qr = qrMap["data"].asString()
                // Repeated stale check after the second network round trip, because a newer
                // request may have started during it.
                if (state.qrcodeRequest != requestId) return ""
                state.url = qr
                qr
            }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so that coroutine cancellation still ends the caller.
        if (error is CancellationException) throw error
        // Failures other than cancellation do not propagate; callers only see an empty URL.
        logger.error("[ShareShopQrcode] getQrcode failed", error.message)
        // Only the newest request may clear the URL.
        if (state.qrcodeRequest == requestId) state.url = ""
        ""
    } finally {
        // Runs on every exit from the try; a request cancelled for a newer one leaves the
        // indicator to that newer request.
        if (showProgress && (currentCoroutineContext().isActive || state.qrcodeRequest == requestId)) Uni.hideLoading()
    }
}

/**
 * Resolves the shop, resets the per-store state on the first run or when the store changes, and
 * then fetches the QR code with a loading indicator.
 */
suspend fun reload(
    shop: Shop?,
    state: ShareShopQrcodeState,
    languageName: String?,
    shareShopName: String?
) {
    // A failed lookup gives null instead of aborting the reload. A reload cancelled meanwhile (its store id
    // replaced by the page's shop) stops here, rather than put no shop back over the newer reload's.
    val resolvedShop = shop ?: runCatching { shopService.getCurrentShop() }.getOrNull()
    currentCoroutineContext().ensureActive()
    // Missing shops count as store id 0, so two reloads that both lack a shop are treated as the
    // same store.
    val oldShopId = state.currentShop?.storeId ?: 0
    val newShopId = resolvedShop?.storeId ?: 0
    state.currentShop = resolvedShop
    // Example: the current store id is 7 and the resolved one is 9, so the price mode, card choice
    // and URL reset and template 0 is applied; if both are 7, user edits survive and template 0
    // returns only when the introduce text is blank.
    if (!state.initialized || oldShopId != newShopId) {
        state.fuzzyIndex = 0
        state.qrIndex = 0
        // Clearing the URL makes both cards show their loading text until the new code arrives.
        state.url = ""
        initIntroduce(state, 0)
    } else if (state.introduce.isBlank()) {
        initIntroduce(state, 0)
    }
    // Set after the reset, so later reloads for the same store keep the user's choices.
    state.initialized = true
    // The original shop argument is passed on, but getStoreId prefers state.currentShop, which was
    // just set to the resolved shop.
    getQrcode(state, languageName, shop, shareShopName, true)
}

/**
 * Fetches the store's custom texts on every tap and toggles one of them on the introduce text:
 * slot 4 adds or removes frontText at the start, slot 5 adds or removes endText at the end.
 * Example: with frontText "A", "Bxyz" becomes "ABxyz" and a second tap restores "Bxyz". A blank
 * custom text, a non-200 code, missing data or any other slot leaves the text unchanged without a
 * toast.
 */
private suspend fun setIntroduce(state: ShareShopQrcodeState, shop: Shop, i: Int) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0 || storeId <= 0) {
        return
    }
    // The indicator is hidden in finally, so every exit, including an exception, removes it.
    Uni.showLoading("请稍候...")
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/customIntroduce",
                mapOf("userId" to userId, "storeId" to storeId)
            )
        }
        if (response.responseCode() == 200 && response["data"] != null) {
            val data = response["data"].toCustomIntroduceData()
            // Index 4 toggles the custom front text, index 5 the custom end text.
            when (i) {
                4 -> {
                    if (data.frontText.isNotBlank()) {
                        state.introduce =
                            if (state.introduce.startsWith(data.frontText)) {
                                state.introduce.removePrefix(data.frontText)
                            } else {
                                data.frontText + state.introduce
                            }
                    }
                }

                5 -> {
                    if (data.endText.isNotBlank()) {
                        state.introduce =
                            if (state.introduce.endsWith(data.endText)) {
                                state.introduce.removeSuffix(data.endText)
                            } else {
                                state.introduce + data.endText
                            }
                    }
                }

            }
        }
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] setIntroduce failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Navigates to the introduce editor with the slot (4 or 5) and the resolved store id; the passed
 * function is the page's onNavigate, and no request is made here.
 */
private fun modifyIntroduce(
    function: (String, Map<String, Any?>) -> Unit,
    state: ShareShopQrcodeState,
    shop: Shop,
    i: Int
) {
    function(
        "pages/shop/share/modify/introduce/introduce",
        mapOf(
            "index" to i,
            "storeId" to getStoreId(state, shop)
        )
    )
}

/**
 * Cycles the template index 0 → 1 → 2 → 0 and overwrites any edits; index 2 yields an empty
 * introduce, because initialIntroduce has no text for it.
 */
private fun onIntroduce(state: ShareShopQrcodeState) {
    val nextState = when (state.introduceIndex) {
        0 -> 1
        1 -> 2
        else -> 0
    }
    initIntroduce(state, nextState)
}

/**
 * Text made only of whitespace counts as empty; z controls whether toasts are shown, and the
 * return value tells whether anything was copied. The untrimmed text is what goes to the
 * clipboard.
 */
private fun copyIntroduce(state: ShareShopQrcodeState, z: Boolean): Boolean {
    if (state.introduce.trim().isEmpty()) {
        if (z) {
            Uni.showToast("暂无可复制文案")
        }
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (z) {
        Uni.showSuccessToast("已复制文案")
    }
    return true
}

/**
 * Maps the price mode to its label; index 3, and any value outside 0..2, gives the "-1" sentinel
 * that onPrice turns into its own description.
 */
private fun fuzzyPriceText(state: ShareShopQrcodeState): String {
    return when (state.fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

/**
 * Advances the price mode, shows a toast describing the new mode and requests a fresh code,
 * because the mode is part of the token request. Example: mode 3 wraps to 0, whose label "00.00"
 * gets a fixed description; mode 1 → 2 gives "0x.00" followed by the suffix.
 */
private fun onPrice(
    state: ShareShopQrcodeState,
    scope: CoroutineScope,
    shareLanguageCode: String,
    shop: Shop,
    shareName: String,
) {
    // Wrapping at 3 keeps the mode within 0..3, matching the cases of fuzzyPriceText.
    state.fuzzyIndex =
        if (state.fuzzyIndex >= 3) {
            0
        } else {
            state.fuzzyIndex + 1
        }
    val text = fuzzyPriceText(state)
    val description =
        when (text) {
            "-1" -> "面议"
            "00.00" -> "不处理"
            else -> "${text}万"
        }
    Uni.showToast("全店模糊标价：$description")
    // Runs without waiting; an earlier request still in flight is discarded through the request
    // counter in getQrcode.
    scope.launch {
        getQrcode(state, shareLanguageCode, shop, shareName, true)
    }
}

/**
 * Loads the store's full info and opens the stores page with it. The query always has "type",
 * "fuzzyPriceType" and "shop"; "storeId" and "storeOwner" are added only when they parse to
 * positive numbers. A failed response shows the server's "msg" or a default text.
 */
private suspend fun onShop(
    state: ShareShopQrcodeState,
    function: (String, Map<String, Any?>) -> Unit,
    shop: Shop
) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0 || storeId <= 0) {
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/info",
                mapOf("storeId" to storeId, "userId" to userId)
            )
        }
        if (response.responseCode() != 200 || response["data"] == null) {
            Uni.showFailToast(response["msg"].asString("加载失败"))
            return
        }
        // Used only to read the ids; "shop" in the query keeps the raw "data" object in whatever
        // form the server returned it.
        val shopData = response["data"].asMap() ?: emptyMap()
        val query = mutableMapOf<String, Any>(
            "type" to "搜索",
            "fuzzyPriceType" to state.fuzzyIndex,
            "shop" to response["data"]!!
        )
        // asLong accepts numbers and numeric strings, for example "12.0" gives 12; anything
        // unreadable gives 0 and the key is left out.
        val fetchedStoreId = shopData["storeId"].asLong()
        if (fetchedStoreId > 0) {
            query["storeId"] = fetchedStoreId
        }
        val storeOwner = shopData["storeOwner"].asLong()
        if (storeOwner > 0) {
            query["storeOwner"] = storeOwner
        }
        function("pages/shop/stores/stores/stores", query)
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] onShop failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

// Suspending helpers that post share-related records to the server; each is
// skipped without a signed-in user and swallows request failures.
private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching { withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("coin/addShareCoin", mapOf("userId" to userId)) } }
}

private suspend fun reportUserShare() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching { withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("other/user/share", mapOf("userId" to userId, "type" to 0L)) } }
}

/**
 * Uses the same store-id resolution as the other helpers, so it works once state.currentShop is
 * set even if the shop argument is null.
 */
private suspend fun setShopScore(state: ShareShopQrcodeState, shop: Shop?) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0L || storeId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("stores/setShopScore", mapOf("userId" to userId, "storeId" to storeId, "type" to 1L))
        }
    }
}

// Shares a QR code image by the chosen action and reports the outcome to the user.
// Actions: -1/0 WeChat chat (-1 also hints image sharing), 1 WeChat timeline, 3 save to album,
// 4 nothing to do, 5 Douyin, 6 Kuaishou, anything else the system share sheet (2 hints WeCom).
private suspend fun shareImageByAction(action: Int, filePath: String): Boolean {
    // The caller awards share coins only when this returns true.
    if (filePath.isBlank()) {
        Uni.showFailToast("分享失败")
        return false
    }
    return when (action) {
        -1, 0 -> {
            if (action == -1) {
                Uni.showToast("正在使用图片分享")
            }
            val success = weChatService.shareImage(filePath, MessageConfig(shareType = 0))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        1 -> {
            val success = weChatService.shareImage(filePath, MessageConfig(shareType = 1))
            if (!success) Uni.showFailToast("分享失败")
            success
        }
        3 -> {
            val success = saveImageToAlbumAwait(filePath)
            if (success) Uni.showSuccessToast("保存成功") else Uni.showFailToast("保存失败")
            success
        }
        // Action 4 reports success without sharing; share already returns before reaching this
        // call for action 4.
        4 -> true
        5 -> shareService.startDouyinShare(ShareContent(ShareType.IMAGE, "", imageUrl = filePath))
        6 -> shareService.startKuaishouShare(ShareContent(ShareType.IMAGE, "", imageUrl = filePath))
        else -> {
            // The hint is shown only for action 2 and only after the system share reports success.
            val locate = if (action == 2) "请在系统分享面板选择企业微信" else ""
            val success = systemShareService.share(ShareContent(ShareType.IMAGE, "", imageUrl = filePath))
            if (success && locate.isNotBlank()) {
                Uni.showToast(locate)
            }
            success
        }
    }
}

/**
 * Shares the current QR code: it drops the call if a share is running, reuses or fetches the code
 * URL, copies the introduce text, reports the share in the background, renders the image on IO and
 * dispatches it by action. The component passes its language code as scene and its share name as
 * path, and both reach getQrcode unchanged.
 */
suspend fun share(
    state: ShareShopQrcodeState,
    scope: CoroutineScope,
    scene: String,
    shop: Shop?,
    path: String,
    context: Context,
    action: Int,
) {
    // Concurrent calls return at once; the flag is cleared in finally, so early returns and
    // failures release it too.
    if (state.sharing) return
    state.sharing = true
    try {
        // A cached URL is reused; otherwise the code is fetched without its own loading indicator.
        val qrcodeUrl = if (state.url.isBlank()) {
            getQrcode(state, scene, shop, path, false)
        } else {
            state.url
        }
        if (qrcodeUrl.isBlank()) {
            Uni.showFailToast("分享失败")
            return
        }
        // For every action except 4 the introduce text is copied with a toast first; an empty text
        // only shows a toast and sharing continues.
        if (action != 4) copyIntroduce(state, true)
        // Launched separately so these reports do not delay sharing; they run for action 4 as
        // well, which returns just after.
        scope.launch { reportUserShare() }
        scope.launch { setShopScore(state, shop) }
        if (action == 4) return
        Uni.showLoading("请稍候...")
        // 只有带头像的二维码样式才使用门店头像。
        val portraitUrl = if (state.qrIndex == 1) state.currentShop?.storePortrait ?: "" else ""
        // 先在 IO 线程生成本地图片文件，再按分享方式分享。
        val filePath = withContext(Dispatchers.IO) {
            // Rendering downloads images and writes a file, so it runs on the IO dispatcher; a
            // blank result is handled by shareImageByAction's failure toast.
            exportQrcodeImage(context, qrcodeUrl, portraitUrl, state.qrIndex == 1)
        }
        // Hidden before dispatch; the catch block hides it again in case an exception came before
        // this line.
        Uni.hideLoading()
        // Coins are added only after a successful share, again in the background.
        if (shareImageByAction(action, filePath)) {
            scope.launch { addShareCoin() }
        }
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] share failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast("分享失败")
    } finally {
        state.sharing = false
    }
}

fun ShareShopQrcodeState.updateQrIndex(value: Int) {
    qrIndex = value
}

fun ShareShopQrcodeState.updateIntroduce(value: String) {
    // 邀请语最多保留 2000 个字符。
    introduce = value.take(INTRODUCE_MAX_LENGTH)
}

/**
 * Lays out the two QR cards in a horizontal row, the price and preview buttons, the introduce
 * field and four text actions. It reads state fields directly and hands every action to the
 * lambdas, with no logic of its own besides scrolling.
 */
@Composable
private fun ShareShopQrcodeContent(
    state: ShareShopQrcodeState,
    modifier: Modifier,
    onQrClick: (Int) -> Unit,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onSwitchIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
) {
    val qrScroll = rememberScrollState()
    val density = LocalDensity.current
    // Scrolls the QR row so the selected card comes into view.
    val block: suspend CoroutineScope.() -> Unit = remember(state, qrScroll, density) {
        {
            // 270dp equals one card's width (255dp) plus the 15dp row spacing, so index 1 scrolls
            // the second card to where the first one sat.
            val px = with(density) { (if(state.qrIndex == 0) 0.dp else 270.dp).toPx() }.toInt()
            qrScroll.animateScrollTo(px, tween(300))
        }
    }
    // Restarts whenever the selected card changes, cancelling a scroll animation that has not
    // finished.
    LaunchedEffect(
        state.qrIndex,
        block = block,
    )
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(qrScroll).padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {

            // Both cards show the same state.url; only the second overlays the store portrait, and
            // qrIndex decides which one gets the selection frame.
            QrcodeCard(
                url = state.url,
                portraitUrl = "",
                selected = 0 == state.qrIndex,
                showPortrait = false,
                onClick = remember(onQrClick) { { onQrClick(0) } }
            )

            QrcodeCard(
                url = state.url,
                portraitUrl = state.currentShop?.storePortrait ?: "",
                selected = 1 == state.qrIndex,
                showPortrait = true,
                onClick = remember(onQrClick) { { onQrClick(1) } }
            )
        }

        // < ---- 打开预览，点击切换标价 ---->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp, Alignment.End)
        ) {

            // Hidden when the shop has market or marketShop set; with no shop loaded the button is
            // shown.
            if(!state.currentShop.isMarketShop()) {
                QrcodeActionButton(text = "点击切换标价", onClick = onPrice)
            }

            QrcodeActionButton(text = "预览店铺", onClick = onShop)
        }
        // < ---- 打开预览，点击切换标价 ---->

        QrcodeIntroduceField(
            value = state.introduce,
            onValueChange = onIntroduceChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            // Slot 4 is the opening text and slot 5 the closing text (the custom introduce's frontText and
            // endText). The same slot goes to the tap and long-press handlers.
            QrcodeActionGroup(
                text = "自定义首文",
                modifier = Modifier.weight(1f),
                hint = "长按编辑",
                onClick = remember(onSetIntroduce) { { onSetIntroduce(4) } },
                onLongClick = remember(onModifyIntroduce) { { onModifyIntroduce(4) }}
            )

            QrcodeActionGroup(
                text = "自定义尾文",
                modifier = Modifier.weight(1f),
                hint = "长按编辑",
                onClick = remember(onSetIntroduce) { { onSetIntroduce(5) } },
                onLongClick = remember(onModifyIntroduce) { { onModifyIntroduce(5) } }
            )

            QrcodeActionGroup(
                text = "更换文案",
                modifier = Modifier.weight(1f),
                onClick = onSwitchIntroduce,
            )

            QrcodeActionGroup(
                text = "复制文案",
                modifier = Modifier.weight(1f),
                onClick = onCopyIntroduce
            )

        }
        Spacer(modifier = androidx.compose.ui.Modifier.height(100.dp))

    }
}

/**
 * Standalone composable with its own local state: one selection value is shared by the two buttons
 * (values 0 and 1, initially 1) and the two cards (values 4 and 5), so selecting a card removes
 * the buttons' highlight and the other way round.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShareShopQrcodeContent() {
    //微信二维码字段
    val mutableStateWechatQrcodeStr = remember { mutableStateOf<String?>("") }
    //支付宝二维码字段
    val mutableStateZhiFuBaoQrcodeStr = remember { mutableStateOf<String?>("") }
    //微信二维码引导(图文简介)
    val mutableStateWechatQrcodeIntroduce = remember { mutableStateOf("") }
    //支付宝二维码引导(图文简介)
    val mutableStateZhiFuBaoQrcodeIntroduce = remember { mutableStateOf("") }

    //选择二维码
    val mutableStateChoseQrcodeType = remember { mutableStateOf(1) }

    // Writes only when the value differs, so tapping the current choice changes no state.
    val changeChoseQrcodeType: (Int) -> Unit = { queryChoseQrcodeType ->
        if (queryChoseQrcodeType != mutableStateChoseQrcodeType.value) {
            mutableStateChoseQrcodeType.value = queryChoseQrcodeType
        }
    }

    //二维码类别
    FlowRow(modifier = Modifier
        .padding(
            top = 15.dp,
            start = 12.dp,
            end = 8.dp
        )
        .fillMaxWidth()
        .height(30.dp),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = Arrangement.Center) {
        //微信按钮
        Button(onClick = {
            changeChoseQrcodeType(0)
        },
            shape = RoundedCornerShape(4.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (mutableStateChoseQrcodeType.value == 0) colorResource(
                    id = R.color.color_667180) else colorResource(
                    id = R.color.color_EFCA8B_30))) {
            Text(text = "微信生成",
                fontSize = 14.sp,
                color = if (mutableStateChoseQrcodeType.value == 0) colorResource(
                    id = R.color.color_EFCA8B) else colorResource(
                    id = R.color.color_EFCA8B),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
        Spacer(modifier = Modifier.width(15.dp))
        //支付宝
        Button(onClick = {
            changeChoseQrcodeType(1)
        },
            shape = RoundedCornerShape(4.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (mutableStateChoseQrcodeType.value == 1) colorResource(
                    id = R.color.color_C9CACC) else colorResource(
                    id = R.color.color_EFCA8B_30))) {
            Text(text = "支付宝生成",
                fontSize = 14.sp,
                color = if (mutableStateChoseQrcodeType.value == 1) colorResource(
                    id = R.color.color_EFCA8B) else colorResource(
                    id = R.color.color_EFCA8B),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
    }

    //内容
    FlowRow(modifier = Modifier
        .padding(horizontal = 12.dp)
        .fillMaxWidth()
        .wrapContentHeight(),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)) {
        // Each card is selected only while the shared value is 4 or 5, which neither button sets.
        Row {
            QrcodeCard(url = mutableStateWechatQrcodeStr.value ?: "",
                portraitUrl = mutableStateWechatQrcodeIntroduce.value,
                selected = (mutableStateChoseQrcodeType.value == 4),
                showPortrait = true,
                onClick = {
                    changeChoseQrcodeType(4)
                })
            Spacer(modifier = Modifier.width(12.dp))
            QrcodeCard(url = mutableStateZhiFuBaoQrcodeStr.value ?: "",
                portraitUrl = mutableStateZhiFuBaoQrcodeIntroduce.value,
                selected = (mutableStateChoseQrcodeType.value == 5),
                showPortrait = false,
                onClick = {
                    changeChoseQrcodeType(5)
                })
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Clickable 255×225dp card: the 190dp code area shows loading text while the URL is blank, an
 * optional 55dp portrait is centred on top, and a selected card gets a 210dp frame.
 */
@Composable
private fun QrcodeCard(url: String,
                       portraitUrl: String,
                       selected: Boolean,
                       showPortrait: Boolean,
                       onClick: () -> Unit) {
    Box(modifier = Modifier
        .size(
            width = 255.dp,
            height = 225.dp
        )
        .clickable(
            onClick = onClick
        ),
        contentAlignment = Alignment.TopCenter) {
        Box(modifier = Modifier
            .padding(top = 15.dp)
            .size(190.dp),
            contentAlignment = Alignment.Center) {
            // A blank URL means no code yet, as after a reset in reload or a failed request.
            if (url.isBlank()) {
                Text(text = "加载中...",
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(12F).sp)
            } else {
                //二维码
                ImageThumb(src = url,
                    imageWidth = 190.dp,
                    imageHeight = 190.dp,
                    objectFit = ContentScale.Fit,
                    imageBackgroundColor = colorResource(id = R.color.color_FFFFFF))
            }
            // A blank portrait URL falls back to R.drawable.empty, so the overlay keeps its place
            // before the shop loads.
            if (showPortrait) {
                //二维码中间图
                ImageThumb(src = portraitUrl.takeIf {
                    it.isNotBlank()
                } ?: R.drawable.empty,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .border(width = 5.dp,
                            color = colorResource(
                                id = R.color.color_FFFFFF),
                            shape = RoundedCornerShape(5.dp)),
                    imageWidth = 55.dp,
                    imageHeight = 55.dp,
                    imageBorderRadius = 5.dp,
                    objectFit = ContentScale.Crop)
            }
        }
        //选中边框
        if (selected) {
            // Example: the frame is 210dp starting at 5dp from the top, while the image is 190dp
            // starting at 15dp, so the 5dp border surrounds the image with 10dp of space on each
            // side.
            Box(modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(
                    top = 5.dp
                )
                .size(210.dp)
                .border(width = 5.dp,
                    color = Color(0xFF00C400),
                    shape = RoundedCornerShape(5.dp)))
        }
    }
}

//二维码介绍输入框
@Composable
private fun QrcodeIntroduceField(value: String,
                                 onValueChange: (String) -> Unit,
                                 modifier: Modifier = Modifier) {
    // Fixed 100dp height; the decorationBox draws only the inner text field, so no placeholder
    // appears when the text is empty.
    BasicTextField(value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .height(100.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_F0F0F0))
            .padding(10.dp),
        textStyle = TextStyle(color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14F).sp),
        cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
        decorationBox = {
            it.invoke()
        })
}

// Decoration for the shop-introduction text field: shows a placeholder while the text is blank.
@Composable
private fun QrcodeIntroduceFieldDecoration(text: String, innerTextField: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize()
    ) {
        if (text.isBlank()) {
            Text(
                "填写店铺介绍...",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Drawn after the placeholder, so typed text and the cursor sit on top of it.
        innerTextField()
    }
}

/**
 * Button with a small hint line below it; the default "-" hint is drawn transparent, so groups
 * without a hint keep the same height as those with one.
 */
@Composable
private fun QrcodeActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        QrcodeActionButton(text, onClick = onClick, onLongClick = onLongClick)
        Text(
            hint,
            Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
        )
    }
}

/**
 * Bordered text button whose own pressed background is its only press feedback, because indication
 * is null. It uses combinedClickable only when a long-press handler is given; both branches share
 * the same background and border.
 */
@Composable
private fun QrcodeActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // Driven by the same interactionSource that is passed to the click modifier below, so the
    // background follows the pointer state.
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier
            .height(23.dp)
            .clip(shape)
            .run {
                if (onLongClick == null) {
                    background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
                        .clickable(interactionSource, null, onClick = onClick)
                } else {
                    background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
                        .combinedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onLongClick = onLongClick,
                            onClick = onClick
                        )
                }
            }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Private helpers for the share-shop QR code page: they export the QR code image, decode
// bitmaps, parse loosely typed values from maps, JSON and strings, and build introduction
// text and shop objects.

private const val TAG = "ShareShopQrcode"

/**
 * Turns the callback-based album save into a suspend call: the first callback to fire completes
 * the deferred with true or false, a later one is ignored, and await suspends until one of them
 * fires.
 */
private suspend fun saveImageToAlbumAwait(imageUrl: String): Boolean =
    CompletableDeferred<Boolean>().also { deferred ->
        Uni.saveImageToPhotosAlbum(
            imageUrl,
            { deferred.complete(true) },
            { deferred.complete(false) },
        )
    }.await()

/**
 * Returns the absolute path of a 500px PNG, or "" on failure, including a QR image that cannot
 * be read.
 */
private fun exportQrcodeImage(
    context: Context,
    qrcodeUrl: String,
    portraitUrl: String,
    withPortrait: Boolean,
): String {
    // Any exception during download, drawing or writing is logged and gives "".
    return try {
        val size = 500
        // The white fill keeps transparent areas of the source images white in the final PNG.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val qrcodeBitmap = decodeBitmap(context, qrcodeUrl)
        // Without a code image nothing is worth sharing, so the canvas bitmap is freed and the
        // failure value is returned.
        if (qrcodeBitmap == null) {
            bitmap.recycle()
            return ""
        }
        // The code is scaled into 10..490, leaving a 10px white margin on every side of the 500px
        // canvas.
        val qrcodeRect = RectF(10f, 10f, 490f, 490f)
        canvas.drawBitmap(qrcodeBitmap, null, qrcodeRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        qrcodeBitmap.recycle()
        if (withPortrait) {
            // A blank portrait URL uses R.drawable.empty; a non-blank URL that fails to load gives
            // null, and then only the white backdrop is drawn.
            val portraitBitmap = decodeBitmap(context, portraitUrl, R.drawable.empty)
            val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
            }
            // Example: the backdrop spans 175..325 (150px, centred on 250) and the portrait spans
            // 180..320 (140px), leaving a 5px white border on each side.
            val backdrop = RectF(175f, 175f, 325f, 325f)
            canvas.drawRoundRect(backdrop, 10f, 10f, backdropPaint)
            if (portraitBitmap != null) {
                // A square is cut from the centre of the portrait, so any aspect ratio fills the
                // 140px slot without distortion.
                val src = centerCropRect(portraitBitmap.width, portraitBitmap.height, 1f)
                val dst = RectF(180f, 180f, 320f, 320f)
                canvas.drawBitmap(portraitBitmap, src, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                portraitBitmap.recycle()
            }
        }
        // Files go into a subdirectory of the app cache, created when missing; the timestamp in
        // the name keeps successive exports apart.
        val outputDir = File(context.cacheDir, "share_shop_qrcode")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val output = File(outputDir, "share_qrcode_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value has no effect on it.
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        bitmap.recycle()
        output.absolutePath
    } catch (exception: Exception) {
        logger.error("[$TAG] export image failed", exception.message)
        ""
    }
}

/**
 * The source is trimmed, then chosen by form: an http or https URL is downloaded with 8-second
 * connect and read timeouts, any other non-blank text is read as a file path, and blank text uses
 * the fallback resource if there is one. Any exception gives null, and BitmapFactory also gives
 * null for data it cannot decode.
 */
private fun decodeBitmap(context: Context, source: String, fallbackRes: Int? = null): Bitmap? {
    val trimmed = source.trim()
    return runCatching {
        when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> {
                val connection = URL(trimmed).openConnection()
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.getInputStream().use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }
            trimmed.isNotBlank() -> BitmapFactory.decodeFile(trimmed)
            fallbackRes != null -> BitmapFactory.decodeResource(context.resources, fallbackRes)
            else -> null
        }
    }.getOrNull()
}

/**
 * Returns the largest centred source rectangle with the target aspect ratio. Example: 400×200 with
 * aspect 1 gives width 200, left 100, so Rect(100, 0, 300, 200); 200×400 gives height 200, top
 * 100, so Rect(0, 100, 200, 300). A zero or negative size gives an empty rectangle.
 */
private fun centerCropRect(width: Int, height: Int, targetAspect: Float): Rect {
    if (width <= 0 || height <= 0) {
        return Rect(0, 0, 0, 0)
    }
    val sourceAspect = width.toFloat() / height.toFloat()
    return if (sourceAspect > targetAspect) {
        val targetWidth = (height * targetAspect).roundToInt().coerceAtLeast(1)
        val left = ((width - targetWidth) / 2).coerceAtLeast(0)
        Rect(left, 0, (left + targetWidth).coerceAtMost(width), height)
    } else {
        val targetHeight = (width / targetAspect).roundToInt().coerceAtLeast(1)
        val top = ((height - targetHeight) / 2).coerceAtLeast(0)
        Rect(0, top, width, (top + targetHeight).coerceAtMost(height))
    }
}

/**
 * Template 0 embeds the store name, template 1 is fixed text, and any other index yields "", which
 * is how onIntroduce's third step clears the text.
 */
private fun initialIntroduce(index: Int, storeName: String): String {
    return when (index) {
        0 -> {
            "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        }
        1 -> {
            "新到车辆！欢迎进店选购，每一辆都是精挑细选，车辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询；"
        }
        else -> ""
    }
}

/**
 * Prefers the signed-in user's id and falls back to userService's runtime id when that id is not
 * positive.
 */
private fun runtimeUserId(): Long {
    return userService.user.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId()
}

/**
 * True when either flag is set; a null shop gives false.
 */
private fun Shop?.isMarketShop(): Boolean {
    return this?.market == true || this?.marketShop == true
}

/**
 * A missing or unreadable value gives "" for both texts, which setIntroduce then treats as nothing
 * to toggle.
 */
private fun Any?.toCustomIntroduceData(): QrcodeCustomIntroduceData {
    val map = asMap().orEmpty()
    return QrcodeCustomIntroduceData(
        frontText = map["frontText"].asString(),
        endText = map["endText"].asString(),
    )
}

/**
 * A Shop passes through unchanged; a map, JSONObject or JSON string is rebuilt field by field,
 * with a missing "uinfo" giving default user fields; anything else gives null.
 */
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) {
        return this
    }
    val map = asMap() ?: return null
    val uinfo = map["uinfo"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            portraitUrl = uinfo["portraitUrl"].asString(),
            nickname = uinfo["nickname"].asString(),
            userId = uinfo["userId"].asInt(),
        ),
        storeId = map["storeId"].asInt(),
        storeName = map["storeName"].asString(),
        storePortrait = map["storePortrait"].asString(),
        storeOwner = map["storeOwner"].asInt(),
        market = map["market"].asBoolean(false),
        marketShop = map["marketShop"].asBoolean(false),
    )
}

/**
 * Example: {"status": 200} has no "code", so the default, "status" read as 200, is returned;
 * {"code": 0, "status": 200} gives 0; with neither key the result is 0.
 */
private fun Map<String, *>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Maps are copied with keys converted by toString, JSONObjects are converted shallowly, and
 * strings are parsed as JSON objects; null, JSONObject.NULL, blank or invalid text and other types
 * give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) {
        val result = linkedMapOf<String, Any?>()
        this.forEach { (key, value) ->
            result[key.toString()] = value
        }
        return result
    }
    if (this is JSONObject) {
        return this.toMap()
    }
    if (this is String) {
        val text = trim()
        if (text.isEmpty()) return null
        return runCatching { JSONObject(text).toMap() }.getOrNull()
    }
    return null
}

/**
 * Shallow conversion: nested JSONObject and JSONArray values stay as they are, and only
 * JSONObject.NULL becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

/**
 * Numeric strings are accepted, decimals truncated through Double: "12" gives 12 and "12.7" gives
 * 12; true and false give 1 and 0, and other types give the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt with Long results, for example "12.0" gives 12.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers and booleans are rendered with toString, so 200.0 gives "200.0"; maps, lists and other
 * objects give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * A number is true when its integer part is not zero, so 0.5 gives false; strings are matched
 * after trimming and lowercasing against fixed lists, and anything unlisted gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
