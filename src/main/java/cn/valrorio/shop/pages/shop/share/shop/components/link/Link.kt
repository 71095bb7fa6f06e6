/*
 * Builds the shop link sharing screen, where a seller edits a shop title and introduction, applies
 * templates and sends a link through a chosen channel. The page composable turns its loosely typed
 * params into a controller, shop and names. The component keeps one ShareShopLinkState, loads the
 * shop into it and installs reload and share callbacks on the controller for outside callers. User
 * actions in the content either change that state directly or launch suspend helpers that call the
 * server through httpManager and report through Uni toasts and loading. Sharing first requests a
 * token, then dispatches by channel number and finally posts fire-and-forget reports, while the
 * helpers at the end convert maps, JSON objects and JSON strings into typed values with defaults.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.PlatformTextStyle
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.getUserService
import org.json.JSONObject

// Shop share link page: builds its controller and forwards the shop and share names to the share component.

private const val INTRODUCE_MAX_LENGTH = 2000
private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"
private const val SHOP_TITLE_MAX_LENGTH = 100
private const val STORES_ROUTE = "pages/shop/stores/stores/stores"
/**
 * Tag for errors logged by setIntroduce and by the system panel, Douyin and Kuaishou share paths.
 */
private val logger = Logger("ShareShopLink")

@Composable
fun ShopShareShopComponentsLinkPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the same map keeps one controller across recompositions, while a new map
    // builds or takes another. A controller passed in params lets the caller trigger reload and
    // share from outside.
    val controller = remember(params) {
        // A value that is absent or not a ShareShopLinkController falls back to a fresh controller
        // that only this page holds.
        params["controller"] as? ShareShopLinkController
            ?: ShareShopLinkController()
    }
    // The shop entry may be a Shop, a map, a JSONObject or a JSON string; anything else gives
    // null, and reload then asks shopService for the current shop. Names that are absent or not
    // text, number or boolean fall back to the defaults.
    ShareShopLinkComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        onNavigate = onNavigate
    )
}

// Wires the shop's effects, navigation and action callbacks and passes them to the content.
@Composable
fun ShareShopLinkComponent(
    controller: ShareShopLinkController = ShareShopLinkController(),
    shop: Shop? = null,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Share and setIntroduce work runs in this scope, so it is cancelled when the component leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Remembered without a key, so edits to the title and introduction survive recomposition; only
    // reload decides when they are reset.
    val state = remember { ShareShopLinkState() }

    // Re-runs whenever the controller, shop or either name changes, so the installed lambdas
    // capture the current values.
    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        controller.reload = { scope.launch { reload(shop, state, shareLanguageCode) } }
        // Prefers the shop that reload stored, because the shop argument is null when the service
        // supplied the shop.
        controller.toShare = { channel ->
            // Without a shop there is nothing to share.
            (state.currentShop ?: shop)?.let {
                scope.launch { ShareShopLinkComponent.share(state, scope, shareLanguageCode, shareName, it, channel) }
            }
        }
        // Resetting both callbacks to no-ops means a controller that outlives this component can
        // no longer launch into its cancelled scope or touch its state.
        onDispose {
            controller.reload = {}
            controller.toShare = {}
        }
    }

    // Keyed on the store id rather than the Shop object, so a new instance for the same store does
    // not reload, while a changed id cancels the running reload before the new one starts.
    LaunchedEffect(shop?.storeId) {
        reload(shop, state, shareLanguageCode)
    }

    // When the language changes, only a blank or default title is swapped for the new language's
    // default; a title the user typed stays.
    LaunchedEffect(shareLanguageCode) {
        updateDefaultShopTitleIfNeeded(state, shareLanguageCode)
    }

    // Text edits are cut at the caps rather than rejected: pasting 150 characters into the title
    // keeps the first 100.
    ShareShopLinkContent(
        state = state,
        modifier = modifier,
        onShopTitleChange = { state.shopTitle = it.take(SHOP_TITLE_MAX_LENGTH) },
        onIntroduceChange = { state.introduce = it.take(INTRODUCE_MAX_LENGTH) },
        onSetIntroduce = { index -> scope.launch { setIntroduce(state, shareLanguageCode, shop, index) } },
        onModifyIntroduce = { index -> modifyIntroduce(onNavigate, state, shop, index) },
        onPrice = { onPrice(state) },
        onShop = { scope.launch { onShop(state, onNavigate, shop) } },
        onIntroduce = { onIntroduce(state) },
        onCopyIntroduce = { copyIntroduce(state, true) }
    )
}

// No-op navigation callback.
private fun ignoreCallback(path: String, options: Map<String, Any>) {
}

/**
 * Example: a current shop with storeId 0, or no shop at all, gives 0 here, so the id comes from
 * shopService instead. Callers still check the result for a positive value.
 */
internal fun getStoreId(state: ShareShopLinkState, shop: Shop?): Long {
    val current = state.currentShop ?: shop
    val shopStoreId = current?.storeId?.toLong() ?: 0L
    return if (shopStoreId > 0L) shopStoreId else shopService.getStoreId()
}

/**
 * Sets the index and the text together, so onIntroduce cycles onward from the template now shown.
 */
private fun initIntroduce(state: ShareShopLinkState, index: Int) {
    state.introduceIndex = index
    state.introduce = initialIntroduce(index, state.currentShop?.storeName ?: "")
}

/**
 * Compares against both language defaults, so switching from en to zh also replaces the English
 * default; whitespace-only titles count as default.
 */
private fun String.isDefaultShopTitle(): Boolean = isBlank() || this == defaultShopTitle("zh") || this == defaultShopTitle("en")

private fun updateDefaultShopTitleIfNeeded(state: ShareShopLinkState, lang: String) {
    if (state.shopTitle.isDefaultShopTitle()) {
        state.shopTitle = defaultShopTitle(lang)
    }
}

// Uses the given shop, or the service's current shop when none is given; the title and
// introduction are reset on first load or when the store changes.
private suspend fun reload(shop: Shop?, state: ShareShopLinkState, lang: String) {
    // A failed lookup is treated as no shop. A reload cancelled meanwhile (its store id replaced by
    // the page's shop) stops here, rather than put no shop back over the newer reload's.
    val nextShop = shop ?: runCatching { shopService.getCurrentShop() }.getOrNull()
    currentCoroutineContext().ensureActive()
    // A missing shop counts as store id 0, so going from no shop to no shop is not treated as a
    // store change.
    val previousStoreId = state.currentShop?.storeId ?: 0
    val nextStoreId = nextShop?.storeId ?: 0
    state.currentShop = nextShop
    // Example: the first reload always resets. Later, store 12 to 12 keeps the user's edits, while
    // 12 to 34 or 12 to none resets the price index, the title and the introduction.
    if (!state.initialized || previousStoreId != nextStoreId) {
        state.fuzzyIndex = 0
        state.shopTitle = defaultShopTitle(lang)
        // Runs after currentShop is set, so template 0 takes the new store's name.
        initIntroduce(state, 0)
    }
    state.initialized = true
}

/**
 * Opens the template editor for the given slot, with the store id resolved the same way
 * setIntroduce resolves it; state is not changed here.
 */
private fun modifyIntroduce(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    state: ShareShopLinkState,
    shop: Shop?,
    index: Int
) {
    navigateTo("pages/shop/share/modify/introduce/introduce", mapOf("index" to index, "storeId" to getStoreId(state, shop)))
}

// Applies the custom title or text for the given index; applying the one already shown
// switches back to the default.
private suspend fun setIntroduce(state: ShareShopLinkState, lang: String, shop: Shop?, index: Int) {
    // Without a positive user id and store id, nothing is requested and no loading is shown.
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    if (userId <= 0L || storeId <= 0L) return
    Uni.showLoading("请稍候...")
    try {
        // The request runs on the IO dispatcher, and the state updates below run back on the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/get/customIntroduce",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId
                )
            )
        }
        // Accepts code or status equal to 200 with data present; any other response leaves state
        // unchanged and shows no message.
        if (result.responseCode() == 200 && result["data"] != null) {
            val data = result["data"].toCustomIntroduceData()
            // Each slot acts as a toggle. Example for slot 0: with title1 "A", a title of "B"
            // becomes "A", and a second tap turns "A" back into the default title for lang. A
            // blank template leaves the field alone.
            when (index) {
                0 -> if (data.title1.isNotBlank()) {
                    state.shopTitle = if (state.shopTitle == data.title1) defaultShopTitle(lang) else data.title1
                }

                1 -> if (data.title2.isNotBlank()) {
                    state.shopTitle = if (state.shopTitle == data.title2) defaultShopTitle(lang) else data.title2
                }

                2 -> if (data.text1.isNotBlank()) {
                    // Reverting an introduction goes to template 0 for the current store name,
                    // which also resets introduceIndex to 0.
                    if (state.introduce == data.text1) {
                        initIntroduce(state, 0)
                    } else {
                        state.introduce = data.text1
                    }
                }

                3 -> if (data.text2.isNotBlank()) {
                    if (state.introduce == data.text2) {
                        initIntroduce(state, 0)
                    } else {
                        state.introduce = data.text2
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Only thrown failures reach here, and each one shows a network error toast.
        logger.error("[ShareShopLink] setIntroduce failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Sits in finally, so the loading indicator is hidden on success, on a non-200 response
        // and on failure alike.
        Uni.hideLoading()
    }
}

private fun onIntroduce(state: ShareShopLinkState) {
    // Cycles the built-in templates 0, 1, 2, 0. Index 2 has no template text, so that step clears
    // the field and shows its hint.
    initIntroduce(state, if (state.introduceIndex == 0) 1 else if (state.introduceIndex == 1) 2 else 0)
}

private fun copyIntroduce(state: ShareShopLinkState, showToast: Boolean): Boolean {
    // Whitespace-only text counts as empty, but non-empty text is copied untrimmed, unlike
    // copyShareLink, which copies the trimmed link.
    if (state.introduce.trim().isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }
    Uni.setClipboardData(state.introduce)
    if (showToast) Uni.showSuccessToast("已复制文案")
    return true
}

private fun copyShareLink(link: String): Boolean {
    val text = link.trim()
    if (text.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    Uni.setClipboardData(text)
    Uni.showSuccessToast("链接已复制")
    return true
}

/**
 * Index 3 and any unexpected value map to "-1", which onPrice shows with its own label instead of
 * a price pattern.
 */
private fun fuzzyPriceText(state: ShareShopLinkState): String {
    return when (state.fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

private fun onPrice(state: ShareShopLinkState) {
    // Cycles 0, 1, 2, 3, 0. Example: from 2 the index becomes 3, the text is "-1" and the toast
    // shows that fixed label. Index 0 ("00.00") also has a fixed label, while 1 and 2 show the
    // pattern followed by a unit suffix.
    state.fuzzyIndex = if (state.fuzzyIndex >= 3) 0 else state.fuzzyIndex + 1
    val price = fuzzyPriceText(state)
    val label = if (price == "-1") "面议" else if (price == "00.00") "不处理" else "${price}万"
    Uni.showToast("全店模糊标价：$label")
}

/**
 * 分享到微信（聊天/朋友圈），可优先小程序，失败再降级链接。
 */
private suspend fun shareWechat(
    state: ShareShopLinkState,
    data: LinkShareTokenData,
    isTimeline: Boolean,
    preferMiniProgram: Boolean
): Boolean {
    // The href is checked after trimming but shared as given.
    val link = data.href.trim()
    if (link.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    // Tries the mini program only when asked. If that fails, the user is told and the same data
    // goes out as a web link.
    if (preferMiniProgram && shareWechatMiniProgram(state, data)) return true
    if (preferMiniProgram) {
        Uni.showToast("小程序分享失败，已改为链接分享")
    }
    // The title comes from the edited state, not from the token's title; shareType 1 sends to the
    // timeline and 0 to a chat.
    val config = MessageConfig(
        title = state.shopTitle,
        description = data.summary,
        thumb = resolveWechatThumb(data, preferMiniProgram),
        shareType = if (isTimeline) 1 else 0,
    )
    val ok = weChatService.shareWeb(data.href, config)
    if (!ok) {
        Uni.showFailToast("分享失败")
    }
    return ok
}

/**
 * 跳转系统分享面板。
 */
private suspend fun shareBySystemPanel(
    state: ShareShopLinkState,
    data: LinkShareTokenData,
    successMessage: String
): Boolean {
    // Needs a link, and an image alone is not enough here, unlike the Douyin and Kuaishou paths.
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }

    return try {
        val success = systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = data.imageUrl,
                miniProgram = data.miniProgram.toShareMiniProgramConfig()
            )
        )
        // Channel 2 passes a hint for picking the target app, while the fallback channel passes an
        // empty string, so no toast follows.
        if (success && successMessage.isNotBlank()) {
            Uni.showToast(successMessage)
        }
        success
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareBySystemPanel failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * 通过抖音发起分享。
 */
private suspend fun shareByDouyin(state: ShareShopLinkState, data: LinkShareTokenData): Boolean {
    // Either a link or an image is enough to go on.
    if (data.href.trim().isEmpty() && data.imageUrl.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        // Returns whatever the share service reports; an exception counts as a failure and shows a
        // toast.
        shareService.startDouyinShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = data.imageUrl,
                miniProgram = data.miniProgram.toShareMiniProgramConfig()
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareByDouyin failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * 通过快手发起分享。
 */
private suspend fun shareByKuaishou(state: ShareShopLinkState, data: LinkShareTokenData): Boolean {
    if (data.href.trim().isEmpty() && data.imageUrl.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        // Works the same as the Douyin path, except that no mini program config is attached.
        shareService.startKuaishouShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = data.imageUrl
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopLink] shareByKuaishou failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

// Share reports sent to the server on the IO dispatcher; request failures are ignored.
private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    // With no positive user id nothing is sent; the same guard applies to the share report below.
    if (userId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("coin/addShareCoin", mapOf("userId" to userId))
        }
    }
}

private suspend fun reportUserShare() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("other/user/share", mapOf("userId" to userId, "type" to 0L))
        }
    }
}

private suspend fun setShopScore(state: ShareShopLinkState, shop: Shop) {
    val userId = runtimeUserId()
    // Resolves the store from state before the passed shop, as getStoreId does everywhere, and
    // skips the request unless both ids are positive.
    val storeId = getStoreId(state, shop)
    if (userId <= 0L || storeId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "stores/setShopScore",
                mapOf("userId" to userId, "storeId" to storeId, "type" to 1L)
            )
        }
    }
}

/**
 * Holds no state of its own, so each call works only on the state and scope passed in.
 */
object ShareShopLinkComponent {

    /**
     * The steps run in this order: title check, token request under a loading indicator,
     * introduction copy, Douyin review check, channel dispatch, then reports. The scope is used
     * only to launch the follow-up reports, so share returns without waiting for them.
     */
    suspend fun share(
        state: ShareShopLinkState,
        scope: CoroutineScope,
        shareUrl: String,
        shareTitle: String,
        shop: Shop,
        channel: Int
    ) {

        if (state.shopTitle.trim().isEmpty()) {
            Uni.showToast("未填写店铺标题")
            return
        }
        //打开加载loading
        Uni.showLoading("请稍候...")
        // The finally hides the loading even when the request throws; the exception then
        // propagates out of share and skips the failure toast below.
        val data = try {
            requestShareToken(shareUrl, shareTitle, state, shop)
        } finally {
            //关闭加载loading
            Uni.hideLoading()
        }
        if (data == null) {
            Uni.showFailToast("分享失败")
            return
        }

        //复制链接以外的渠道先复制简介
        if (channel != 4) {
            // Copies before the Douyin check and before sharing, so the introduction is already on
            // the clipboard. Channel 4 puts the link on the clipboard itself, so copying the
            // introduction first would only be replaced.
            copyIntroduce(state, true)
        }

        //抖音分享且申请未通过
        if (channel == 5 && data.dyCheck) {
            // When dyCheck is true on channel 5, this modal is shown and share returns before any
            // sharing or reporting.
            Uni.showModal(
                content = "您的专属抖音链接正在申请中，抖音官方审核一般是在工作日期间48小时内可以审核好，请耐心等待或稍后重试。",
                showCancel = false,
                confirmText = "确定",
            )
            return
        }

        //获取到的token, 分享并获得是否分享成功
        val shareSuccess = when (channel) {
            -1 -> {
                shareWechat(state, data, false, true)
            }
            0 -> {
                shareWechat(state, data, false, false)
            }
            1 -> {
                shareWechat(state, data, true, false)
            }
            2 -> {
                shareBySystemPanel(state, data, "请在系统分享面板选择企业微信")
            }
            4 -> {
                copyShareLink(data.href)
            }
            5 -> {
                shareByDouyin(state, data)
            }
            6 -> {
                shareByKuaishou(state, data)
            }
            else -> {
                shareBySystemPanel(state, data, "")
            }
        }
        // The share report and the shop score are sent whatever the outcome; the coin request goes
        // out only after a reported success on a channel other than copy-link.
        scope.launch { reportUserShare() }
        scope.launch { setShopScore(state, shop) }
        if (shareSuccess && channel != 4) {
            scope.launch { addShareCoin() }
        }
    }

}

/**
 * Holds nothing but three scroll states. Every value is read from state and every action goes
 * through the callbacks, so the caller owns all changes.
 */
@Composable
private fun ShareShopLinkContent(
    state: ShareShopLinkState,
    modifier: Modifier,
    onShopTitleChange: (String) -> Unit,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit
) {
    val verticalScrollState = rememberScrollState()
    val mainNavScrollState = rememberScrollState()
    val introduceNavScrollState = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF))
            .verticalScroll(verticalScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp)
                .fillMaxWidth()
                .heightIn(66.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // A blank or missing portrait shows the bundled empty image.
            ImageThumb(
                src = state.currentShop?.storePortrait?.takeIf { it.isNotBlank() } ?: R.drawable.empty,
                Modifier
                    .padding(start = 10.dp),
                45.dp,
                45.dp,
                4.dp,
                ContentScale.Crop,
                colorResource(R.color.color_FFFFFF),
            )
            // Fixed at exactly two lines inside a 45dp-tall field.
            LinkTextField(
                text = state.shopTitle,
                onValueChange = onShopTitleChange,
                hint = "店铺标题...",
                fontSize = 14f,
                color = R.color.color_000000,
                minLines = 2,
                maxLines = 2,
                alignment = Alignment.CenterStart,
                modifier = Modifier
                    .weight(1f)
                    .height(45.dp)
                    .padding(start = 10.dp, end = 12.dp)
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(mainNavScrollState)
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            Arrangement.End,
            Alignment.Bottom
        ) {
            // Slots 0 and 1 are title templates and 2 and 3 are introduction templates (title1,
            // title2, text1, text2 of the custom introduce). One callback pair serves all four, and
            // the Int picks the slot, so these numbers must stay distinct.
            LinkActionGroup(
                text = "自定义标题1",
                hint = "长按可自定义模板",
                buttonWidth = getDisplayService().getFontSize(82f).dp,
                onClick = {
                    onSetIntroduce(0)
                },
                onLongClick = {
                    onModifyIntroduce(0)
                }
            )
            LinkActionGroup(
                text = "自定义标题2",
                hint = "长按可自定义模板",
                buttonWidth = getDisplayService().getFontSize(82f).dp,
                modifier = Modifier.padding(start = 5.dp),
                onClick = {
                    onSetIntroduce(1)
                },
                onLongClick = {
                    onModifyIntroduce(1)
                }
            )
            // With no shop loaded, isMarketShop returns false, so the price button still shows.
            if (!state.currentShop.isMarketShop()) {
                LinkActionGroup(
                    text = "点击切换标价",
                    modifier = Modifier.padding(start = 5.dp),
                    onClick = onPrice,
                )
            }
            LinkActionGroup(
                text = "预览店铺",
                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                onClick = onShop,
            )
        }
        Column(
            Modifier
                .padding(start = 15.dp, top = 25.dp, end = 15.dp)
                .fillMaxWidth()
                .heightIn(min = 225.dp)
                .background(
                    color = colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                ),
            Arrangement.Top,
            Alignment.Start
        ) {
            // Has no line limit; the field stays 130dp tall and the 2000-character cap bounds the
            // text.
            LinkTextField(
                text = state.introduce,
                onValueChange = onIntroduceChange,
                hint = "填写店铺介绍...",
                fontSize = 14f,
                color = R.color.color_000000,
                maxLines = Int.MAX_VALUE,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(start = 7.dp, top = 7.dp, end = 7.dp, bottom = 7.dp)
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(introduceNavScrollState)
                .padding(start = 15.dp, top = 14.dp, end = 15.dp),
            Arrangement.End,
            Alignment.Bottom
        ) {
            LinkActionGroup(
                text = "自定义文案1",
                hint = "长按可自定义模板",
                onClick = {
                    onSetIntroduce(2)
                },
                onLongClick = {
                    onModifyIntroduce(2)
                }
            )
            LinkActionGroup(
                text = "自定义文案2",
                hint = "长按可自定义模板",
                modifier = Modifier.padding(start = 10.dp),
                onClick = {
                    onSetIntroduce(3)
                },
                onLongClick = {
                    onModifyIntroduce(3)
                }
            )
            LinkActionGroup(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onIntroduce,
            )
            LinkActionGroup(
                text = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyIntroduce,
            )
        }
        Spacer(modifier = Modifier.height(100.dp))
    }
}

@Composable
private fun LinkTextField(
    text: String,
    onValueChange: (String) -> Unit,
    hint: String,
    fontSize: Float,
    color: Int,
    minLines: Int = 1,
    maxLines: Int,
    alignment: Alignment = Alignment.TopStart,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = text,
        onValueChange = { onValueChange(it) },
        textStyle = TextStyle(
            color = colorResource(color),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            fontWeight = FontWeight.W400
        ),
        minLines = minLines,
        maxLines = maxLines,
        modifier = modifier
    ) { innerTextField ->
        Box(
            contentAlignment = alignment,
            modifier = Modifier.fillMaxSize()
        ) {
            // The hint is drawn in the same Box behind the inner field and only while the text is
            // blank, so whitespace-only text also shows the hint.
            if (text.isBlank()) {
                Text(
                    text = hint,
                    style = TextStyle(
                        color = colorResource(R.color.color_666666),
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        fontWeight = FontWeight.W400
                    )
                )
            }
            innerTextField()
        }
    }
}

/**
 * Only a shop flagged marketShop counts as a market shop. A null receiver returns false.
 */
private fun Shop?.isMarketShop(): Boolean {
    return this != null && marketShop
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // "-" means no hint. The text is still laid out but drawn transparent, so groups with and
    // without hints keep the same height and their buttons line up along the row's bottom.
    val hasHint = hint != "-"

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LinkActionButton(
            text = text,
            buttonWidth = buttonWidth,
            onClick = onClick,
            onLongClick = onLongClick
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hasHint) colorResource(R.color.color_A9A9A9) else Color.Transparent,
            fontSize = displayService.getFontSize(10f).sp,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkActionButton(
    text: String,
    modifier: Modifier = Modifier,
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    // This source is shared by the click modifier and the pressed-state reader. With indication
    // set to null, the pressed background is the only touch feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .then(
                if (buttonWidth != null) {
                    Modifier.width(buttonWidth)
                } else {
                    // Without a width, the button wraps its text plus 6dp of padding on each side.
                    Modifier
                }
            )
            .height(23.dp)
            .clip(shape)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = shape,
            )
            .then(
                if (onLongClick == null) {
                    // combinedClickable is used only when a long-press handler exists, so buttons
                    // without one keep plain click handling.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                        onLongClick = onLongClick,
                    )
                }
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

internal fun defaultShopTitle(lang: String = "zh"): String {
    // Any language other than "en", including an empty code, gets the Chinese default.
    return if (lang == "en") {
        "Click to view vehicles for sale, and welcome to inquire"
    } else {
        "点击查看在售车辆，每一辆都是精挑细选，欢迎选购咨询..."
    }
}

private fun initialIntroduce(index: Int, storeName: String): String {
    // Index 0 embeds the store name, index 1 is fixed text and any other index gives an empty
    // string.
    return when (index) {
        0 -> "【$storeName】\n－－－－－[福]－－－－－\n[福]诚信经营  品质保证[福]\n[福]专业服务  放心选购[福]\n↓↓欢迎进店看看或咨询↓↓"
        1 -> "新到车辆！欢迎进店选购，每一辆都是精挑细选，辆辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询；"
        else -> ""
    }
}

        // Prefers the logged-in user's id and falls back to the runtime id when it isn't positive.
        internal fun runtimeUserId(): Long {
    // Callers treat zero or a negative value as no user and skip their requests.
    return getUserService().user.userId.takeIf { it > 0 } ?: getUserService().getRuntimeUserId()
}

        private fun Any?.toCustomIntroduceData(): LinkCustomIntroduceData {
    // Input that is not map-like yields an empty map, so every field comes back as an empty string
    // instead of failing.
    val map = asMap() ?: emptyMap()
    return LinkCustomIntroduceData(
        title1 = map["title1"].asString(),
        title2 = map["title2"].asString(),
        text1 = map["text1"].asString(),
        text2 = map["text2"].asString(),
        frontText = map["frontText"].asString(),
        endText = map["endText"].asString()
    )
}

        internal fun Any?.toShareTokenData(): LinkShareTokenData {
    val map = asMap() ?: emptyMap()
    // Fields that are absent or not text-like become empty strings and dyCheck becomes false, so
    // the share paths see a missing link as empty.
    return LinkShareTokenData(
        href = map["href"].asString(),
        summary = map["summary"].asString(),
        imageUrl = map["imageUrl"].asString(),
        mpImageUrl = map["mpImageUrl"].asString(),
        title = map["title"].asString(),
        dyCheck = map["dyCheck"].asBoolean(),
        miniProgram = map["miniProgram"].toShareMiniProgramData()
    )
}

        private fun Any?.toShareMiniProgramData(): LinkShareMiniProgramData {
    val map = asMap() ?: emptyMap()
    return LinkShareMiniProgramData(
        userName = map["userName"].asString(map["id"].asString()),
        path = map["path"].asString(),
        webpageUrl = map["webpageUrl"].asString(map["webUrl"].asString()),
        miniprogramType = map["miniprogramType"].asInt(map["type"].asInt()),
        withShareTicket = map["withShareTicket"].asBoolean(),
        disableForward = map["disableForward"].asBoolean(),
        isUpdatableMessage = map["isUpdatableMessage"].asBoolean(),
        isSecretMessage = map["isSecretMessage"].asBoolean(),
        dyid = map["dyid"].asString(),
        ksid = map["ksid"].asString(),
        imageId = map["imageId"].asString()
    )
}

        private fun LinkShareMiniProgramData.toShareMiniProgramConfig(): ShareMiniProgramConfig {
    return ShareMiniProgramConfig(
        userName = userName,
        path = path,
        webpageUrl = webpageUrl,
        miniprogramType = miniprogramType,
        withShareTicket = withShareTicket,
        dyid = dyid,
        ksid = ksid,
        imageId = imageId
    )
}

        private fun Any?.asShopOrNull(): Shop? {
    // A Shop passes through unchanged. Map-like input is rebuilt, with 0, empty or false for
    // missing keys, and anything else gives null.
    if (this is Shop) return this

    val map = asMap() ?: return null

    return Shop(
        storeId = map["storeId"].asInt(),
        storeName = map["storeName"].asString(),
        storePortrait = map["storePortrait"].asString(),
        storeOwner = map["storeOwner"].asInt(),
        market = map["market"].asBoolean(),
        marketShop = map["marketShop"].asBoolean()
    )
}

/**
 * Reads code first and falls back to status. Example: {"status": 200} gives 200, {"code": "200"}
 * also gives 200 through string parsing, and a map with neither gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

        // Accepts maps, JSON objects and JSON object strings; anything else gives null.
        private fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are turned into strings with toString; when two keys render the same, the later
    // entry wins. Nested JSONObjects stay as they are but pass through here again when read, as
    // toShareMiniProgramData does.
    return when (this) {
        null,
        JSONObject.NULL ->
            null

        is Map<*, *> ->
            entries.associate { it.key.toString() to it.value }

        is JSONObject ->
            toMap()

        is String ->
            trim().takeIf { it.isNotEmpty() }?.let {
                // Malformed JSON or the text of a JSON array fails to parse and yields null
                // instead of throwing.
                runCatching { JSONObject(it).toMap() }.getOrNull()
            }

        else ->
            null
    }
}

        private fun JSONObject.toMap(): Map<String, Any?> {
    // JSONObject.NULL values become Kotlin null, so the as* helpers see a single null form; nested
    // objects and arrays are kept as opt returns them.
    return keys().asSequence().associateWith { key ->
        opt(key).takeUnless { it == JSONObject.NULL }
    }
}

/**
 * Strings are trimmed and parsed as integers first, then as decimals truncated toward zero: "
 * 12.7" gives 12 and "abc" gives the default, while true gives 1.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is Boolean -> if (this) 1 else 0
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

        /**
         * Follows the same rules as asInt, with Long results.
         */
        private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is Boolean -> if (this) 1L else 0L
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

        /**
         * Numbers and booleans become their text, so 200 gives "200"; maps, lists and other
         * objects give the default.
         */
        private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

        /**
         * Any non-zero number is true. Strings are trimmed, lowercased and matched against a fixed
         * set of yes and no words, and an unknown word such as "maybe" gives the default.
         */
        private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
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
