/*
 * Builds a Compose screen for sharing a chosen set of cars from one shop, and runs the share
 * itself. The page entry reads navigation params into a controller, a shop and language settings.
 * The content screen draws the shop header, the action buttons and the cars list, and sends every
 * edit back through callbacks. Extension functions on ShareShopMutiState read and write its shared
 * fields: shopTitle, carList, fuzzyIndex, introduce and currentShop. share() checks that state,
 * posts for a share token and sends the token to the channel picked by a numeric flag. Loose JSON
 * helpers at the end turn maps, JSONObjects or JSON strings into typed data with defaults.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.MiniProgramConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.shop.services.ShopCarQueryParams
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.shop.components.cars.ShareShopCarsComponent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.ShareMiniProgramConfig
import cn.valrorio.common.services.getUserService
import org.json.JSONObject

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"
private const val MUTI_CARS_ROUTE = "pages/shop/stores/muti_cars/muti_cars"
private const val SHOP_TITLE_MAX_LENGTH = 100

private val logger = Logger("ShareShopMuti")

/**
 * Entry point that unpacks a loosely typed params map. The shop may be given either as a Shop or
 * as map/JSON data, and the name and language code fall back to fixed defaults.
 */
@Composable
fun ShopShareShopComponentsMutiPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new controller is chosen only when the params map changes. A
    // controller passed in params is reused; otherwise a fresh one is created.
    val controller = remember(params) {
        params["controller"] as? ShareShopMutiController ?: ShareShopMutiController()
    }
    ShareShopMutiComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        onNavigate = onNavigate
    )
}

/**
 * Opens the template editor for one introduce slot. The index is 0 or 1 from the two template
 * buttons, and the store id comes from getStoreId on this state and shop.
 */
internal fun ShareShopMutiState.modifyIntroduce(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    shop: Shop?,
    index: Int
) {
    navigateTo(
        "pages/shop/share/modify/introduce/introduce",
        mapOf("index" to index, "storeId" to getStoreId(this, shop))
    )
}

/**
 * Whitespace-only introduce text counts as empty and nothing is written to the clipboard, but the
 * untrimmed text is what gets copied; showToast controls both the failure toast and the success
 * toast.
 */
private fun ShareShopMutiState.copyIntroduce(showToast: Boolean): Boolean {
    if (introduce.trim().isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }
    Uni.setClipboardData(introduce)
    if (showToast) Uni.showSuccessToast("已复制文案")
    return true
}

/**
 * Unlike copyIntroduce, the trimmed href is what is copied, and the toasts always show; share()
 * uses the return value as the result for flag 4.
 */
private fun copyShareLink(href: String): Boolean {
    val finalHref = href.trim()
    if (finalHref.isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    Uni.setClipboardData(finalHref)
    Uni.showSuccessToast("链接已复制")
    return true
}

/**
 * Needs at least one car; the cars, the fuzzy index (under the key fuzzyPriceType) and the current
 * shop are passed to the multi-car preview page.
 */
internal fun ShareShopMutiState.onShop(navigateTo: (String, Map<String, Any?>) -> Unit) {
    if (carList.isEmpty()) {
        Uni.showToast("请选择分享车辆")
        return
    }
    navigateTo("pages/shop/stores/muti_cars/muti_cars",
        mapOf("carList" to carList, "fuzzyPriceType" to fuzzyIndex, "shop" to currentShop))
}

/**
 * Maps the fuzzy price index to a mask pattern; 3 and any other value give "-1", which onPrice
 * shows as the "面议" label.
 */
private fun ShareShopMutiState.fuzzyPriceText(): String {
    return when (fuzzyIndex) {
        0 -> "00.00"
        1 -> "00.xx"
        2 -> "0x.00"
        else -> "-1"
    }
}

internal fun ShareShopMutiState.onPrice(controller: ShareShopMutiController) {
    // Cycles 0→1→2→3→0, and any value above 3 also resets to 0. For example, 1 becomes 2, the text
    // is "0x.00" and the toast shows "0x.00万"; 2 becomes 3, the text is "-1" and the toast shows
    // "面议".
    fuzzyIndex = if (fuzzyIndex >= 3) 0 else fuzzyIndex + 1
    val title = fuzzyPriceText()
    val tipsTitle = when (title) {
        "-1" -> "面议"
        "00.00" -> "不处理"
        else -> "${title}万"
    }
    // The state is handed to cacheState only after fuzzyIndex has been updated, before the toast
    // is shown.
    cacheState(controller, this)
    Uni.showToast("全店模糊标价：$tipsTitle")
}

/**
 * Drops cars whose sbId is zero or negative, so the result can be empty even when carList is not;
 * share() checks for both cases.
 */
private fun ShareShopMutiState.buildCarIds(): List<Int> {
    return carList
        .mapNotNull { car -> car.sbId.takeIf { it > 0 } }
}

/**
 * mode is sent as the request's lang, and it also decides whether the summary is cleared; name is
 * sent as the name field. Every failure path returns null and never throws an Exception.
 */
private suspend fun ShareShopMutiState.requestShareToken(
    mode: String,
    name: String,
    shop: Shop,
    carIds: List<Int>
): MutiShareTokenData? {
    val requestLang = mode
    val finalUserId = runtimeUserId()
    val storeId = getStoreId(this, shop)
    // Returns null without any network call when there is no positive user id, no positive store
    // id or no car ids.
    if (finalUserId <= 0L || storeId <= 0L || carIds.isEmpty()) return null
    // storeId fills both typeId and shareData, the title comes from the state rather than the
    // parameters, and addCoin is sent as false.
    val data = mapOf(
        "userId" to finalUserId,
        "name" to name,
        "type" to "微店",
        "typeId" to storeId,
        "shareType" to "优选",
        "shareData" to storeId,
        "fuzzyPriceType" to fuzzyIndex,
        "list" to carIds,
        "title" to shopTitle,
        "addCoin" to false,
        "lang" to mode
    )
    // The post runs on the IO dispatcher; any Exception from it is logged and turned into null.
    val response: Map<String, Any?> = try {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("other/get/share/token", data)
        }
    } catch (error: Exception) {
        logger.error("[ShareShopMuti] requestShareToken failed", error.message)
        return null
    }
    // A second guard covers reading the response. It succeeds only when the code read by
    // responseCode is 200 and data is present.
    return try {
        if (requestLang != mode || response.responseCode() != 200 || response["data"] == null) {
            null
        } else {
            val sharedData = response["data"].toShareTokenData()
            // With mode "en" the summary from the server is replaced by an empty string; every
            // other mode keeps it.
            sharedData.copy(summary = if (mode == "en") "" else sharedData.summary)
        }
    } catch (error: Exception) {
        logger.error("[ShareShopMuti] requestShareToken failed", error.message)
        null
    }
}

/**
 * Picks the thumbnail in priority order. First comes the mini-program image, used only when
 * preferred and not blank; then the token image; then the shop portrait; and last an empty string.
 * For example, with preferMiniProgramThumb false and a blank imageUrl, the portrait is used.
 */
private fun ShareShopMutiState.resolveWechatThumb(
    data: MutiShareTokenData,
    preferMiniProgramThumb: Boolean
): String {
    return when {
        preferMiniProgramThumb && data.mpImageUrl.trim().isNotEmpty() -> data.mpImageUrl
        data.imageUrl.trim().isNotEmpty() -> data.imageUrl
        else -> currentShop?.storePortrait ?: ""
    }
}

/**
 * Returns false without calling WeChat when the mini program has no userName, which lets
 * shareWechat fall back. A blank webpageUrl is replaced by the token href, and the message type is
 * fixed at 0.
 */
private suspend fun ShareShopMutiState.shareWechatMiniProgram(data: MutiShareTokenData): Boolean {
    val wechatMiniProgram = data.miniProgram
    if (wechatMiniProgram.userName.trim().isEmpty()) return false
    val webpageUrl = wechatMiniProgram.webpageUrl.trim().ifBlank { data.href }
    val message = MessageConfig(shopTitle, data.summary, resolveWechatThumb(data, true), 0)
    return weChatService.shareMiniProgram(
        MiniProgramConfig(
            webpageUrl = webpageUrl,
            userName = wechatMiniProgram.userName,
            path = wechatMiniProgram.path,
            miniprogramType = wechatMiniProgram.miniprogramType,
            withShareTicket = wechatMiniProgram.withShareTicket
        ),
        message
    )
}

/**
 * A blank href stops here for every WeChat mode. When a mini program is preferred and that attempt
 * returns false, a toast is shown and control falls through to a web share.
 */
private suspend fun ShareShopMutiState.shareWechat(
    data: MutiShareTokenData,
    isTimeline: Boolean,
    preferMiniProgram: Boolean
): Boolean {
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    if (preferMiniProgram) {
        if (shareWechatMiniProgram(data)) return true
        Uni.showToast("小程序分享失败，已改为链接分享")
    }
    // 1 targets the timeline and 0 the chat session. After a mini-program fallback the thumbnail
    // still prefers the mini-program image.
    val wechatType = if (isTimeline) 1 else 0
    val message = MessageConfig(shopTitle, data.summary, resolveWechatThumb(data, preferMiniProgram), wechatType)
    val success = weChatService.shareWeb(data.href, message)
    if (!success) {
        Uni.showFailToast("分享失败")
    }
    return success
}

/**
 * Requires an href. The image order is the reverse of resolveWechatThumb: the non-blank shop
 * portrait comes first, then the token image.
 */
private suspend fun shareBySystemPanel(state: ShareShopMutiState, data: MutiShareTokenData, successToast: String): Boolean {
    if (data.href.trim().isEmpty()) {
        Uni.showToast("暂无可复制链接")
        return false
    }
    // Prefer the shop's portrait, fall back to the token's image
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    return try {
        val ok = systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = storePortrait,
                miniProgram = data.miniProgram.toShareMiniProgramConfig(),
            )
        )
        // The success toast needs both a true result and a non-blank message; the catch-all flag
        // passes "" to share silently.
        if (ok && successToast.isNotBlank()) {
            Uni.showToast(successToast)
        }
        ok
    } catch (e: Exception) {
        logger.error("[ShareShopMuti] shareBySystemPanel failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * Goes ahead when either the href or the image is non-blank. A false result from the Douyin
 * service returns without a toast; only an exception shows the failure toast.
 */
private suspend fun shareByDouyin(state: ShareShopMutiState, data: MutiShareTokenData): Boolean {
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    if (data.href.trim().isEmpty() && storePortrait.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        shareService.startDouyinShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = storePortrait,
                miniProgram = data.miniProgram.toShareMiniProgramConfig(),
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopMuti] shareByDouyin failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * Same checks and error handling as the Douyin path, but no mini-program config is attached to the
 * content.
 */
private suspend fun shareByKuaishou(state: ShareShopMutiState, data: MutiShareTokenData): Boolean {
    val storePortrait = state.currentShop?.storePortrait
        ?.takeIf { it.isNotBlank() }
        ?: data.imageUrl
    if (data.href.trim().isEmpty() && storePortrait.trim().isEmpty()) {
        Uni.showToast("暂无可分享内容")
        return false
    }
    return try {
        shareService.startKuaishouShare(
            ShareContent(
                type = ShareType.LINK,
                title = state.shopTitle,
                summary = data.summary,
                href = data.href,
                imageUrl = storePortrait,
            )
        )
    } catch (e: Exception) {
        logger.error("[ShareShopMuti] shareByKuaishou failed", e.message)
        Uni.showFailToast("分享失败")
        false
    }
}

/**
 * Skipped when there is no positive user id. runCatching discards both the response and any
 * failure, so a failed reward never reaches the caller.
 */
private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "coin/addShareCoin",
                data = mapOf("userId" to userId)
            )
        }
    }
}

/** 触发分享主流程：校验表单、申请分享凭证、按渠道分发，再执行上报、评分与分享奖励 */
internal suspend fun share(
    state: ShareShopMutiState,
    scope: CoroutineScope,
    title: String,
    desc: String,
    shop: Shop,
    flag: Int,
) {
  // Checks run in order: title, then car list, then valid car ids. Both car checks show the same
  // toast.
  if (state.shopTitle.trim().isEmpty()) {
    Uni.showToast("未填写店铺标题")
    return
  }
  if (state.carList.isEmpty()) {
    Uni.showToast("请选择分享车辆")
    return
  }
  val carIds = state.buildCarIds()
  if (carIds.isEmpty()) {
    Uni.showToast("请选择分享车辆")
    return
  }
  // The finally block hides the loading indicator whether the request returns or throws.
  Uni.showLoading("请稍候...")
  val payload = try {
    state.requestShareToken(title, desc, shop, carIds)
  } finally {
    Uni.hideLoading()
  }
  // null stands for every failed token request alike (missing ids, network error or bad response),
  // so the user sees a single failure toast.
  if (payload == null) {
    Uni.showFailToast("分享失败")
    return
  }
  // The introduce text is copied, with a toast, for every flag except 4, and this happens before
  // the Douyin check, so it is copied even when the modal below stops the share.
  if (flag != 4) state.copyIntroduce(true)
  // With flag 5 and dyCheck true, the modal replaces the share and the function returns before the
  // report, score and reward tasks are launched.
  if (flag == 5 && payload.dyCheck) {
    Uni.showModal(
      content = "您的专属抖音链接正在申请中，抖音官方审核一般是在工作日期间48小时内可以审核好，请耐心等待或稍后重试。",
      showCancel = false,
      confirmText = "确定",
    )
    return
  }
  // -1 is a WeChat mini program with web fallback, 0 a WeChat chat link, 1 the timeline, 2 the
  // system panel with a hint, 4 copies the link, 5 Douyin and 6 Kuaishou. 3 and any other value go
  // to the system panel with no toast.
  val ok = when (flag) {
    -1 -> state.shareWechat(payload, isTimeline = false, preferMiniProgram = true)
    0 -> state.shareWechat(payload, isTimeline = false, preferMiniProgram = false)
    1 -> state.shareWechat(payload, isTimeline = true, preferMiniProgram = false)
    2 -> shareBySystemPanel(state, payload, successToast = "请在系统分享面板选择企业微信")
    4 -> copyShareLink(payload.href)
    5 -> shareByDouyin(state, payload)
    6 -> shareByKuaishou(state, payload)
    else -> shareBySystemPanel(state, payload, successToast = "")
  }
  // Reporting and scoring are launched on the caller's scope whatever ok is, so they also run
  // after a failed share, and share() does not wait for them.
  scope.launch { reportUserShare() }
  scope.launch { setShopScore(state, shop) }
  // 复制链接不计入分享奖励
  if (ok && flag != 4) scope.launch { addShareCoin() }
}

// Shop share content screen: the shop header row with image and title field, the action buttons, and the cars list.
@Composable
internal fun ShareShopMutiContent(
    state: ShareShopMutiState,
    storeId: Long,
    carsStatus: String,
    modifier: Modifier,
    onShopTitleChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
    onCarsChange: (List<ShopCar>) -> Unit,
    onCarsParamsChange: (ShopCarQueryParams) -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // Scroll state for the horizontally scrolling action row below.
    val scroll = rememberScrollState()
    // The gray outer column fills the screen, and the white header takes only its content height.
    // The cars box gets all remaining height through weight(1f).
    Column(
        modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(bottom = 0.dp)) {
            Row(
                modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp)
                    .fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the shop portrait when it is non-blank; otherwise it uses the bundled empty
                // drawable.
                ImageThumb(
                    src = state.currentShop?.storePortrait?.takeIf { it.isNotBlank() } ?: R.drawable.empty,
                    modifier = Modifier.padding(start = 10.dp),
                    imageWidth = 35.dp, imageHeight = 35.dp,
                    imageBorderRadius = 4.dp, objectFit = ContentScale.Crop, imageBackgroundColor = colorResource(R.color.color_FFFFFF),
                )
                // Controlled field: edits go out through onShopTitleChange and appear only once
                // state.shopTitle changes. weight(1f) gives it the row width left after the
                // thumbnail.
                MutiTextField(
                    state.shopTitle, onShopTitleChange, "店铺标题...", 14f, R.color.color_000000,
                    modifier = Modifier.weight(1f).height(45.dp).padding(start = 10.dp, end = 12.dp),
                )
            }
            // With Arrangement.End, a set of buttons narrower than the screen sits at the right; a
            // wider set scrolls.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(start = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Tap and long-press pass the same id (0: title1, 1: title2), so both act on the same template slot.
                MutiActionGroup("自定义标题1", hint = "长按可自定义模板", buttonWidth = displayService.getFontSize(82f).dp, onClick = { onSetIntroduce(0) }, onLongClick = { onModifyIntroduce(0) })
                // Both template buttons get the same fixed width, derived from display-scaled 82,
                // so they line up; the other buttons size to their text.
                MutiActionGroup("自定义标题2", hint = "长按可自定义模板", buttonWidth = displayService.getFontSize(82f).dp, onClick = { onSetIntroduce(1) }, onLongClick = { onModifyIntroduce(1) }, modifier = Modifier.padding(start = 5.dp))
                // Hidden for market shops. A null shop counts as not a market shop, so the price
                // toggle shows.
                if (!state.currentShop.isMarketShop()) MutiActionGroup("点击切换标价", onClick = onPrice, modifier = Modifier.padding(start = 5.dp))
                MutiActionGroup("预览分享", onClick = onShop, modifier = Modifier.padding(start = 5.dp, end = 15.dp))
            }
        }
        // A change in carsReloadKey, storeId or carsStatus drops the cars component and its
        // remembered state and builds a new one.
        key(state.carsReloadKey, storeId, carsStatus) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // The fuzzy index is passed as type, so the list reflects the current price mask.
                // The list and the query params are owned by the caller and come back through the
                // two change callbacks.
                ShareShopCarsComponent(
                    type = state.fuzzyIndex,
                    storeID = storeId,
                    status = carsStatus,
                    route = "share-shop-muti",
                    params = state.carsParams,
                    list = state.carList,
                    onParamsChange = onCarsParamsChange,
                    onListChange = onCarsChange,
                    onNavigate = onNavigate,
                )
            }
        }
    }
}

/**
 * Text field holding at most two lines, with font size and line height scaled by the display
 * service. The line height is two units above the font size, and a one-line ellipsized placeholder
 * uses the same metrics.
 */
@Composable
private fun MutiTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        maxLines = 2,
        textStyle = TextStyle(
            color = colorResource(textColorRes),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            lineHeight = getDisplayService().getFontSize(fontSize + 2f).sp
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // Placeholder is shown only while the field holds no visible text
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        lineHeight = getDisplayService().getFontSize(fontSize + 2f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The inner field is drawn after the placeholder, so the cursor and typed text sit
                // above it.
                inner()
            }
        }
    )
}

/**
 * A button with a small hint line below. The default "-" hint still takes up a line, so every
 * group in the Top-aligned row has the same height and the buttons line up.
 */
@Composable
private fun MutiActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MutiActionButton(
            text = text,
            buttonWidth = buttonWidth,
            onClick = onClick,
            onLongClick = onLongClick
        )
        // A "-" hint keeps its space in the layout but is drawn invisible
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp
        )
    }
}

/**
 * Uses no ripple indication. The shared interaction source drives the pressed background instead,
 * and combinedClickable is used only when a long-press handler is given.
 */
@Composable
private fun MutiActionButton(
    text: String,
    modifier: Modifier = Modifier,
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val longPressModifier = if (onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    } else {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    }
    val bgColor = if (isPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    val buttonShape = RoundedCornerShape(4.dp)
    // clip comes before background so the pressed color follows the rounded corners. The click
    // modifier comes before the inner padding, so the padded area is tappable too.
    Row(
        modifier = modifier
            .then(if (buttonWidth != null) Modifier.width(buttonWidth) else Modifier)
            .height(23.dp)
            .clip(buttonShape)
            .background(bgColor)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), buttonShape)
            .then(longPressModifier)
            .padding(horizontal = 6.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // includeFontPadding is turned off so a single 11-scaled line fits the fixed 23dp height.
        Text(
            text = text,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

/**
 * Uses the logged-in user's id when it is positive, and otherwise the service's runtimeUserId.
 * Callers treat any value of 0 or less as having no user.
 */
internal fun runtimeUserId(): Long {
    return (getUserService().getUser().userId.takeIf { it > 0 } ?: getUserService().runtimeUserId)
}

/**
 * True when either flag is true; a null shop gives false.
 */
private fun Shop?.isMarketShop(): Boolean {
    return this?.market == true || this?.marketShop == true
}

/**
 * Keys that are missing or of an unusable type become empty strings, and input that is not a map
 * gives a record that is entirely empty.
 */
internal fun Any?.toCustomIntroduceData(): MutiCustomIntroduceData {
    val data = asMap().orEmpty()
    return MutiCustomIntroduceData(
        title1 = data["title1"].asString(),
        title2 = data["title2"].asString(),
        text1 = data["text1"].asString(),
        text2 = data["text2"].asString(),
        frontText = data["frontText"].asString(),
        endText = data["endText"].asString(),
    )
}

/**
 * dyCheck goes through asBoolean, so values such as 1, "true" or "yes" all turn on the Douyin
 * review modal in share().
 */
private fun Any?.toShareTokenData(): MutiShareTokenData {
    val data = asMap().orEmpty()
    return MutiShareTokenData(
        href = data["href"].asString(),
        summary = data["summary"].asString(),
        imageUrl = data["imageUrl"].asString(),
        mpImageUrl = data["mpImageUrl"].asString(),
        title = data["title"].asString(),
        dyCheck = data["dyCheck"].asBoolean(),
        miniProgram = data["miniProgram"].toShareMiniProgramData(),
    )
}

/**
 * Each field falls back to an alternate key. For example, a map with "type" 2 and no
 * "miniprogramType" gives miniprogramType 2, and "id" or "webUrl" stand in for userName or
 * webpageUrl.
 */
private fun Any?.toShareMiniProgramData(): MutiShareMiniProgramData {
    val data = asMap().orEmpty()
    return MutiShareMiniProgramData(
        userName = data["userName"].asString(data["id"].asString()),
        path = data["path"].asString(),
        webpageUrl = data["webpageUrl"].asString(data["webUrl"].asString()),
        miniprogramType = data["miniprogramType"].asInt(data["type"].asInt()),
        withShareTicket = data["withShareTicket"].asBoolean(),
        disableForward = data["disableForward"].asBoolean(),
        isUpdatableMessage = data["isUpdatableMessage"].asBoolean(),
        isSecretMessage = data["isSecretMessage"].asBoolean(),
        dyid = data["dyid"].asString(),
        ksid = data["ksid"].asString(),
        imageId = data["imageId"].asString(),
    )
}

/**
 * disableForward, isUpdatableMessage and isSecretMessage are not carried into the share config;
 * the other eight fields are copied.
 */
private fun MutiShareMiniProgramData.toShareMiniProgramConfig(): ShareMiniProgramConfig {
    return ShareMiniProgramConfig(
        userName = userName,
        path = path,
        webpageUrl = webpageUrl,
        miniprogramType = miniprogramType,
        withShareTicket = withShareTicket,
        dyid = dyid,
        ksid = ksid,
        imageId = imageId,
    )
}

/**
 * A Shop passes through unchanged. Map or JSON input is rebuilt field by field with defaults, and
 * a missing "uinfo" gives a ShopUinfo of empty strings and zeros. Any other input gives null.
 */
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) {
        return this
    }
    val data = asMap() ?: return null
    val uinfoData = data["uinfo"].asMap().orEmpty()
    return Shop(
        storeId = data["storeId"].asInt(),
        storeName = data["storeName"].asString(),
        storePortrait = data["storePortrait"].asString(),
        storeOwner = data["storeOwner"].asInt(),
        market = data["market"].asBoolean(),
        marketShop = data["marketShop"].asBoolean(),
        uinfo = ShopUinfo(
            wx = uinfoData["wx"].asString(),
            phone = uinfoData["phone"].asString(),
            portraitUrl = uinfoData["portraitUrl"].asString(),
            nickname = uinfoData["nickname"].asString(),
            userId = uinfoData["userId"].asInt(),
        ),
    )
}

/**
 * Reads "code" first, then "status", else 0. For example, {"status": 200} gives 200, and {"code":
 * "200"} also gives 200 through string parsing.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

// Accepts a Map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? {
    // JSONObject.NULL is treated like a real null.
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    if (this is Map<*, *>) {
        // Every key is turned into a string, so a key of 1 becomes "1"; when two keys give the
        // same string, the later one wins. Values are left as they are.
        return buildMap {
            for ((key, value) in this@asMap) {
                put(key.toString(), value)
            }
        }
    }
    // Only the top level is converted; nested JSONObjects stay as they are until asMap reads them
    // again.
    if (this is JSONObject) {
        return toMap()
    }
    if (this is String) {
        val source = trim()
        if (source.isEmpty()) {
            return null
        }
        // Text that does not parse as a JSON object, a JSON array included, gives null instead of
        // throwing.
        return runCatching { JSONObject(source).toMap() }.getOrNull()
    }
    return null
}

/**
 * JSONObject.NULL values become Kotlin null, so the as* helpers fall back to their defaults for
 * them.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = opt(key)
            put(key, if (value == JSONObject.NULL) null else value)
        }
    }
}

// Helpers that read loosely typed JSON values as Int, String and Boolean, with
// a fallback for missing, null or unrecognised values.

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    // Numbers and numeric strings are truncated, so "12.7" fails toIntOrNull, parses as 12.7 and
    // becomes 12. true becomes 1 and false becomes 0.
    return when (this) {
        is Number -> this.toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers and booleans are turned into strings, so 200 gives "200" and 1.0 gives "1.0". An empty
 * string comes back as is rather than as the default, and maps or lists give the default.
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
 * Numbers are truncated before the check, so 0.5 becomes 0 and gives false. Strings are trimmed
 * and lowercased first, and words not on either list give the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "是", "开启" -> true
            "0", "false", "n", "no", "否", "关闭" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
