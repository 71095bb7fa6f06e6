/*
 * Builds a bids poster page in Compose. It gets a share link and token from the server, then a QR
 * code for them, and then draws a poster preview. The preview maps fixed design-pixel coordinates
 * onto a preview width clamped to the screen. Taps on the action bar start a coroutine that runs
 * the steps in order: share assets, then a generated poster file, then either a photo-album save
 * or a WeChat image share. All page state lives in remembered Compose state holders, which the
 * page passes by reference to the top-level handlers. The handlers read and write those holders
 * directly.
 */
package cn.valrorio.book.pages.book.customer.bids

import androidx.compose.runtime.Composable
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.qrCodeService
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getWeChatService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import cn.valrorio.common.services.getUserService
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import java.io.File
import java.io.FileOutputStream
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import androidx.compose.ui.unit.Dp
import org.json.JSONArray
import org.json.JSONObject

// Two other versions of the bids page (CashbookCustomerBidsBidsPage(customer, bookId) and the no-argument one with its
// lambdas), with their poster preview, action bar and route reader, moved out of Bids.kt unchanged; they call
// page-local functions no file holds (getQrBitmap, ensureShareToken, cashbookCustomerBidsBidsPage*...) and nothing calls them.

private fun Map<String, Any>.toBidsRouteState(): BidsRouteState {
    // A "customer" entry only counts when it is a map. Its keys are turned into strings so the
    // result can be typed as Map<String, Any>.
    val customer = this["customer"] as? Map<*, *>
    @Suppress("UNCHECKED_CAST")
    val customerMap = (customer?.mapKeys { it.key.toString() }?.mapValues { it.value } as Map<String, Any>?) ?: this
    // bookId is parsed from its string form with toLongOrNull. For example, "42" gives 42, while
    // "abc" or a missing key gives 0L. Token and href are trimmed, so surrounding spaces never
    // reach later blank checks.
    return BidsRouteState(
        customer = customerMap,
        bookId = this["bookId"]?.toString()?.toLongOrNull() ?: 0L,
        token = this["token"].asString().trim(),
        href = this["href"].asString().trim(),
    )
}
/**
 * Page variant that takes its customer data and an optional book id. A bookId of 0 means "use the
 * book id held by bookService" when the share token is requested.
 */
@Composable
fun CashbookCustomerBidsBidsPage(
    customer: Map<String, Any?>,
    bookId: Long = 0
) {
    val logger = Logger("CustomerBids")
    val href = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val qrLoading = remember { mutableStateOf(false) }
    val customerRefreshing = remember { mutableStateOf(false) }
    val bidCount = remember { mutableIntStateOf(0) }
    // Both holders take the arguments only on the first composition. remember has no key here, so
    // later values of customer or bookId do not replace them.
    val customerState = remember { mutableStateOf(customer) }
    val bookIdState = remember { mutableLongStateOf(bookId) }

    // Makes sure the share link and its token are known, asking the server for them if needed.
    suspend fun ensureShareToken(silent: Boolean = false): Boolean {
        // When only the link is known, the token is recovered from it with parseTokenFromHref. If
        // both are then present, the check below returns without a network call.
        if (href.value.trim().isNotEmpty() && token.value.trim().isEmpty()) {
            token.value = parseTokenFromHref(href.value)
        }
        if (token.value.trim().isNotEmpty() && href.value.trim().isNotEmpty()) return true

        // A positive page book id wins. Otherwise the value comes from bookService. For example,
        // bookIdState 0 with bookService.bookId 7 sends 7.
        val x = if (bookIdState.longValue > 0) bookIdState.longValue else bookService.bookId
        val id = customerState.value.customerId()
        // The user id, book id and customer id must all be positive. Otherwise the request is
        // never sent, and only a non-silent call shows the failure toast.
        if (userService.user.userId <= 0 || x <= 0 || id <= 0) {
            if (!silent) Uni.showFailToast("参数异常，无法生成找车链接")
            return false
        }

        // silent mode suppresses every loading indicator and toast in this function, so background
        // refreshes stay invisible while failures still return false.
        if (!silent) Uni.showLoading("正在生成链接...")
        return try {
            // The POST runs on the IO dispatcher, and the state writes after it happen back on the
            // caller's context.
            val resp = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "customer/get/bids/token",
                    params = mapOf("userId" to userService.user.userId, "bookId" to x, "id" to id)
                )
            }
            if (!silent) Uni.hideLoading()

            // Any response code other than 200 fails. responseMsg supplies the server message, or
            // the given fallback text when there is none.
            if (resp.responseCode() != 200) {
                if (!silent) Uni.showFailToast(resp.responseMsg("生成链接失败"))
                return false
            }

            // A missing or non-map "data" becomes an empty map, so href and token end up blank and
            // fail the check below instead of throwing.
            val data = resp["data"].asMap() ?: emptyMap()
            href.value = data["href"].asString().trim()
            token.value = data["token"].asString().trim()
            // The server may return only the link. In that case the token is derived from it the
            // same way as at the top of the function.
            if (token.value.isBlank() && href.value.isNotBlank()) token.value = parseTokenFromHref(href.value)

            if (href.value.isBlank() || token.value.isBlank()) {
                if (!silent) Uni.showFailToast("生成链接失败")
                return false
            }

            // The book id that produced a valid link is stored, so later calls reuse it even if
            // bookService changes.
            bookIdState.longValue = x
            true
        } catch (ex: Throwable) {
            // The loading indicator must be hidden on this path too, because the exception may
            // have been thrown after showLoading and before the hideLoading above.
            if (!silent) Uni.hideLoading()
            logger.error("[CustomerBids] ensureShareToken error", ex.message ?: "")
            if (!silent) Uni.showFailToast("网络异常，请稍后再试")
            false
        }
    }

}

@Composable
fun CashbookCustomerBidsBidsPage() {
    // Page variant without arguments. Unlike the other variant, its logger is remembered, so one
    // instance lives across recompositions.
    val logger = remember { Logger("BookCustomerBids") }
    val shareToken = remember { mutableStateOf("") }
    val shareLink = remember { mutableStateOf("") }
    // expireAt starts at 0 and is handed, together with the token, link and shareInfo holders, to
    // ensureShareToken, which fills them.
    val expireAt = remember { mutableLongStateOf(0L) }
    val shareInfo = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Index into PosterBgUrls. It is advanced cyclically by onSwitchBackgroundClick.
    val backgroundIndex = remember { mutableIntStateOf(0) }
    suspend fun ensureQrCode(target: MutableState<Bitmap?>, linkState: MutableState<String>, force: Boolean = false, silent: Boolean = false): Boolean {
        // An existing bitmap is reused unless force is set. So repeated share taps do not request
        // a new QR code each time.
        if (!force && getQrBitmap(target) != null) return true
        val text = getLinkText(linkState).trim()
        // A blank link returns false without any toast, even when silent is false.
        if (text.isBlank()) return false
        if (!silent) {
            Uni.showLoading("正在生成二维码...")
        }
        try {
            var bitmap = withContext(Dispatchers.IO) {
                // The server is asked for a 260-pixel code with an empty logo. A non-200 reply
                // yields null rather than an exception, so the local fallback below still gets a
                // chance.
                val result = httpManager.post("other/make/qrcode", mapOf("text" to text, "logo" to "", "size" to 260)) as Map<String, Any?>
                if (result.responseCode() != 200) {
                    null
                } else {
                    val url = extractQrcodeUrl(result["data"])
                    decodeCodeImage(url)
                }
            }
            // The loading indicator is hidden before the fallback runs, so local generation
            // happens without it.
            if (!silent) {
                Uni.hideLoading()
            }
            // Fall back to generating the QR code locally when the server gives no image.
            if (bitmap == null) {
                bitmap = withContext(Dispatchers.IO) {
                    // The local generator returns a file path. A blank path, or a file that
                    // BitmapFactory cannot decode, leaves the bitmap null.
                    val path = qrCodeService.generateQrCode(text, 260, 260)
                    if (path.isBlank()) {
                        null
                    } else {
                        BitmapFactory.decodeFile(path)
                    }
                }
            }
            // The failure is reported only when both the server image and the local file failed.
            if (bitmap == null) {
                if (!silent) {
                    Uni.showFailToast("二维码生成失败")
                }
                return false
            }
            // The new bitmap is stored only on success, so a failed forced refresh keeps any
            // earlier bitmap in target.
            setQrBitmap(target, bitmap)
            return true
        } catch (e: Throwable) {
            if (!silent) {
                Uni.hideLoading()
            }
            logger.error("[CustomerBids] ensureQrCode error", e.message.orEmpty())
            if (!silent) {
                Uni.showFailToast("网络异常，请稍后再试")
            }
            return false
        }
    }

    suspend fun ensureShareAssets() : Boolean {
        // The token step must succeed first, because the QR text is read from state that this step
        // fills. A failed token step stops before any QR request.
        if (!ensureShareToken(logger, shareToken, shareLink, expireAt, shareInfo)) return false
        return ensureQrCode(qrBitmap, shareToken)
    }

    fun onSwitchBackgroundClick(backgroundIndex: MutableIntState) {
        // The index wraps around the background list. With three URLs, index 2 goes to (2 + 1) % 3
        // = 0.
        val next = (getBackgroundIndex(backgroundIndex) + 1) % PosterBgUrls.size
        setBackgroundIndex(backgroundIndex, next)
    }

    // Hands the file path to Uni's album save. A local flag is set by the success and failure
    // callbacks and then returned.
    fun saveImageToAlbum(src: String): Boolean {
        var saved = false
        Uni.saveImageToPhotosAlbum(
            filePath = src,
            onSuccess = { saved = true },
            onFail = { saved = false },
        )
        return saved
    }
}

/**
 * Poster background images. Positions 0, 1 and 2 match the style indices that PosterPreview uses
 * for colors and layout.
 */
private val PosterBgUrls = listOf(
    "https://cdn.example/poster/puzzle/bg/bg049.png",
    "https://cdn.example/poster/puzzle/bg/bg050.png",
    "https://cdn.example/poster/puzzle/bg/bg051.png",
)

// Customer bids action handling: the share or save flow and the click handlers
// that start it, plus the background switch control in the bids page.

@Composable
private fun cashbookCustomerBidsBidsPageLambda55Lambda48Lambda46(changeBgNum: MutableIntState) {
    // The 16-unit base size goes through the display service, so the label follows the app's font
    // scaling like the rest of the page.
    val sizeScreen = getDisplayService().getFontSize(16f).sp
    Text(
        text = "换背景",
        color = colorResource(id = R.color.color_333333),
        fontSize = sizeScreen,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.height(44.dp).padding(horizontal = 15.dp)
            .clickable { cashbookCustomerBidsBidsPageOnSwitchBackgroundClick(changeBgNum) },
        textAlign = TextAlign.Center
    )
}

/**
 * Forwards every state holder unchanged and adds the "download" scene, which makes the shared
 * handler save the poster to the album.
 */
private fun cashbookCustomerBidsBidsPageLambda55Lambda50Lambda49(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "download")
}

/**
 * Same forwarding as above. The "WXSceneTimeline" scene maps to share scene 1 in the shared
 * handler.
 */
private fun cashbookCustomerBidsBidsPageLambda55Lambda52Lambda51(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "WXSceneTimeline")
}

/**
 * Same forwarding as above. "WXSceneSession" is neither "download" nor "WXSceneTimeline", so it
 * maps to share scene 0.
 */
private fun cashbookCustomerBidsBidsPageLambda55Lambda54Lambda53(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>
) {
    cashbookCustomerBidsBidsPageOnActionClick(scope, processing, logger, saveStatus, saveHint, pathId, status, filePath, context, displayBg, latestOnBack, "WXSceneSession")
}

/**
 * Shared handler for all three actions. scene picks between album save and share, and sets the
 * wording of the loading and toast messages.
 */
private fun cashbookCustomerBidsBidsPageOnActionClick(
    scope: kotlinx.coroutines.CoroutineScope,
    processing: MutableState<Boolean>,
    logger: Logger,
    saveStatus: MutableState<String>,
    saveHint: MutableState<String>,
    pathId: MutableLongState,
    status: MutableState<Map<String, Any?>>,
    filePath: MutableState<Bitmap?>,
    context: android.content.Context,
    displayBg: MutableIntState,
    latestOnBack: State<() -> Unit>,
    scene: String
) {
    // When cashbookCustomerBidsBidsPageLambda39 reports true for processing, the tap is dropped
    // without launching anything.
    if (cashbookCustomerBidsBidsPageLambda39(processing)) return

    scope.launch {
        // The share token and the QR bitmap must both be ready before a poster can be drawn. A
        // failure here has already been reported by the ensure functions.
        if (!cashbookCustomerBidsBidsPageEnsureShareAssets(logger, saveStatus, saveHint, pathId, status, filePath)) {
            return@launch
        }
        // A null bitmap ends the coroutine without a toast.
        val qrBitmap = cashbookCustomerBidsBidsPageLambda30(filePath) ?: return@launch

        // processing is set before the loading indicator appears. The finally block always resets
        // it and hides the indicator, including after the early return on a blank path.
        cashbookCustomerBidsBidsPageLambda40(processing, true)
        Uni.showLoading(if (scene == "download") "正在保存..." else "请稍候...")

        try {
            // Drawing and writing the poster file runs on the IO dispatcher, so the main thread is
            // not blocked. A blank return value means the file was not produced.
            val localPath = withContext(Dispatchers.IO) {
                cashbookCustomerBidsBidsPageGenPoster(context, qrBitmap, logger, status, displayBg)
            }
            if (localPath.isBlank()) {
                Uni.showFailToast(if (scene == "download") "保存失败" else "分享失败")
                return@launch
            }

            if (scene != "download") {
                // Only "WXSceneTimeline" gives 1. Every other sharing scene gives 0.
                val shareScene = if (scene == "WXSceneTimeline") 1 else 0
                val ok = getWeChatService().shareImage(
                    imagePath = localPath,
                    message = MessageConfig(
                        title = "招标",
                        scene = shareScene
                    )
                )
                if (!ok) {
                    Uni.showFailToast("分享失败")
                } else {
                    Uni.showSuccessToast("分享成功")
                    // The back callback runs one second after the success toast. It is read
                    // through latestOnBack, so the newest callback passed to the page is used, not
                    // the one captured at launch.
                    delay(1000L)
                    latestOnBack.value.invoke()
                }
            } else {
                // Album saving uses the same local poster file as sharing. The toast depends only
                // on the boolean that the save helper returns.
                val ok = cashbookCustomerBidsBidsPageSaveImageToAlbum(localPath)
                if (ok) Uni.showSuccessToast("保存成功") else Uni.showFailToast("保存失败")
            }
        } catch (e: Throwable) {
            // Any failure while drawing, sharing or saving shows the scene's failure message. The
            // finally block below still clears the busy state.
            logger.error("[CustomerBids] action error", e.message ?: "")
            Uni.showFailToast(if (scene == "download") "保存失败" else "分享失败")
        } finally {
            cashbookCustomerBidsBidsPageLambda40(processing, false)
            Uni.hideLoading()
        }
    }
}

// Poster background image, indexed by style
private val PosterBgUrls = listOf(
    "https://download.poster-assets.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg051.png"
)

@Composable
private fun PosterPreview(item: Map<String, Any?>, bitmap: Bitmap, styleIndex: Int) {
    // The preview width is 90% of the screen width, clamped to 300–360 dp. For example, a 320 dp
    // screen gives 288, raised to 300.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val contentWidthPx = if (styleIndex == 2) 1282f else 1280f
    // The preview height keeps the design ratio baseWidthPx / contentWidthPx. For style 0 on a 400
    // dp screen: width 360, height 360 × 1707 / 1280 ≈ 480 dp.
    val baseWidthPx = if (styleIndex == 2) 640f else 1707f
    val maxWidthDp = 360f
    val previewWidth = (screenWidthDp * 0.9f).coerceIn(300f, maxWidthDp)
    val previewHeight = previewWidth * baseWidthPx / contentWidthPx
    // Converts poster design pixels to preview dp
    val scale = previewWidth / contentWidthPx
    // Style 0 uses Color(0xFFC40000) for the body text and black for the banner and user lines.
    // Styles 1 and 2 use black body text with white banner and user lines.
    val textColor = if (styleIndex == 0) Color(0xFFC40000) else Color.Black
    val bannerTextColor = if (styleIndex == 0) Color(0xFF000000) else Color.White
    val userTextColor = if (styleIndex == 0) Color(0xFF000000) else Color.White
    Box(
        modifier = Modifier
            .width(previewWidth.dp)
            .height(previewHeight.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // The background fills the whole box with FillBounds. styleIndex must be 0, 1 or 2, or the
        // list lookup throws.
        AsyncImage(
            model = PosterBgUrls[styleIndex],
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize()
        )
        // Style 2 uses the wide layout with its own coordinates. Every other index uses the tall
        // layout.
        if (styleIndex == 2) {
            HorizontalPosterContent(item, bitmap, scale)
        } else {
            VerticalPosterContent(item, bitmap, scale, textColor, userTextColor, bannerTextColor, styleIndex)
        }
    }
}

@Composable
private fun VerticalPosterContent(
    item: Map<String, Any?>,
    bitmap: Bitmap,
    scale: Float,
    textColor: Color,
    userTextColor: Color,
    bannerTextColor: Color,
    styleIndex: Int
) {
    // The boolean argument selects the tall-layout line split for brand and remark text, matching
    // the true passed by the wide layout.
    val brandLines = brandLines(item, false)
    val remarkLines = remarkLines(item, false)
    PosterText(customerPriceText(item, styleIndex == 0), 430f, 620f, 810f, 38f, textColor, scale)
    PosterText(customerCarTypesText(item), 430f, 710f, 810f, 38f, textColor, scale)
    // A single brand line sits at bottom 815. Otherwise two lines sit at 790 and 840. getOrElse
    // turns an empty list into blank text instead of an index error.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 430f, 815f, 810f, 38f, textColor, scale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, scale)
        PosterText(brandLines.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, scale)
    }

    // Style 0 has its own age wording, and every other tall style uses the style 1 wording.
    PosterText(if (styleIndex == 0) customerAgeTextStyle0(item) else customerAgeTextStyle1(item), 430f, 916f, 810f, 38f, textColor, scale)
    PosterText("外观：" + customerOutColorText(item), 430f, 995f, 810f, 38f, textColor, scale)
    PosterText("内饰：" + customerInnerColorText(item), 430f, 1045f, 810f, 38f, textColor, scale)
    // Remarks follow the same one-or-two-line rule as brands: one line at bottom 1135, or two at
    // 1110 and 1160.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 430f, 1135f, 810f, 38f, textColor, scale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, scale)
        PosterText(remarkLines.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, scale)
    }

    // A grey circle 5 design pixels larger on each side than the portrait: 238 + 5 = 243 and 154 −
    // 2 × 5 = 144. This leaves a ring around the avatar.
    Box(
        modifier = Modifier
            .offset(designDp(238f, scale), designDp(1242f, scale))
            .size(designDp(154f, scale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )

    // The portrait URL is loaded asynchronously. The same portrait drawable shows while loading,
    // on error and when the URL is null.
    AsyncImage(
        model = userService.user.portraitUrl,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .offset(designDp(243f, scale), designDp(1247f, scale))
            .size(designDp(144f, scale))
            .clip(CircleShape),
        placeholder = painterResource(R.drawable.portrait_bg),
        error = painterResource(R.drawable.portrait_bg),
        fallback = painterResource(R.drawable.portrait_bg)
    )

    PosterText(userService.user.nickname, 416f, 1301f, 800f, 50f, userTextColor, scale, fontWeight = FontWeight.Medium)
    PosterText("期待与您合作共赢", 416f, 1357f, 600f, 36f, bannerTextColor, scale)
    PosterText("有合适的车请识别二维码", 416f, 1407f, 620f, 36f, bannerTextColor, scale)
    // QR block at design (831, 1215): a 226 grey square, a 222 white square and a 202 code image,
    // all centred.
    QrPreview(bitmap, 831f, 1215f, 226f, 222f, 202f, scale)
}

@Composable
private fun HorizontalPosterContent(
    map: Map<String, Any>,
    qrBitmap: Bitmap?,
    designScale: Float
) {
    val brandLines = brandLines(map, true)
    val remarkLines = remarkLines(map, true)
    val white = Color.White

    // The wide layout uses 24-unit white text from x = 420. The price text is called with false
    // here, so it never takes the style 0 variant.
    PosterText(customerPriceText(map, false), 420f, 232f, 832f, 24f, white, designScale)
    PosterText(customerCarTypesText(map), 420f, 300f, 832f, 24f, white, designScale)
    // A single brand line sits at bottom 368, and two lines sit at 353 and 383.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 420f, 368f, 832f, 24f, white, designScale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, white, designScale)
        PosterText(brandLines.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, white, designScale)
    }
    PosterText("外观：" + customerOutColorText(map), 420f, 421f, 832f, 24f, white, designScale)
    PosterText("内饰：" + customerInnerColorText(map), 420f, 451f, 832f, 24f, white, designScale)
    // A single remark line sits at bottom 505, and two lines sit at 495 and 530.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 420f, 505f, 832f, 24f, white, designScale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, white, designScale)
        PosterText(remarkLines.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, white, designScale)
    }
    // Same 5-pixel ring as the tall layout: 928 + 5 = 933 and 114 − 10 = 104.
    Box(
        modifier = Modifier
            .offset(designDp(928f, designScale), designDp(167f, designScale))
            .size(designDp(114f, designScale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )
    AsyncImage(
        model = getUserService().user.portraitUrl,
        contentDescription = null,
        modifier = Modifier
            .offset(designDp(933f, designScale), designDp(172f, designScale))
            .size(designDp(104f, designScale))
            .clip(CircleShape),
        placeholder = painterResource(R.drawable.portrait_bg),
        error = painterResource(R.drawable.portrait_bg),
        fallback = painterResource(R.drawable.portrait_bg),
        contentScale = ContentScale.Crop
    )
    PosterText(
        getUserService().user.nickname,
        942f,
        321f,
        250f,
        30f,
        white,
        designScale,
        fontWeight = FontWeight.Medium
    )
    PosterText("期待与您合作共赢", 912f, 352f, 320f, 20f, white, designScale)
    // A smaller QR block of 146, 142 and 122 design pixels at (911, 380).
    QrPreview(qrBitmap, 911f, 380f, 146f, 142f, 122f, designScale)
}

// Single-line text placed so that it ends at the given design y coordinate.
@Composable
private fun PosterText(
    text: String,
    x: Float,
    bottom: Float,
    width: Float,
    fontSize: Float,
    color: Color,
    designScale: Float,
    fontWeight: FontWeight = FontWeight.Normal
) {
    // The top edge is bottom minus fontSize. For example, bottom 620 with size 38 puts the top at
    // design y 582, about 164 dp at scale 0.28125. The font size is scaled the same way before the
    // display service adjusts it.
    Text(
        text = text,
        modifier = Modifier
            .offset(designDp(x, designScale), designDp(bottom - fontSize, designScale))
            .width(designDp(width, designScale)),
        color = color,
        fontSize = getDisplayService().getFontSize(fontSize * designScale).sp,
        fontWeight = fontWeight,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun QrPreview(
    qrBitmap: Bitmap?,
    x: Float,
    y: Float,
    size: Float,
    qrSize: Float,
    innerSize: Float,
    designScale: Float
) {
    // Outer grey square of the QR block. Its content is centred, so the nested squares share one
    // centre.
    Box(
        modifier = Modifier
            .offset(designDp(x, designScale), designDp(y, designScale))
            .size(designDp(size, designScale))
            .background(colorResource(R.color.color_C4C4C4)),
        contentAlignment = Alignment.Center
    ) {
        // White square inside the grey one. With sizes 226 and 222, a 2-pixel grey border shows on
        // each side.
        Box(
            modifier = Modifier
                .size(designDp(qrSize, designScale))
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            // Until a bitmap exists, a small placeholder label fills the white square, so the
            // block keeps its size while the code loads.
            if (qrBitmap == null) {
                Text(
                    text = "二维码",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp
                )
            } else {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(designDp(innerSize, designScale))
                )
            }
        }
    }
}

private val PosterBgUrls = listOf(
    "https://download.poster-assets.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg051.png"
)

@Composable
private fun ActionBar(
    enabled: Boolean,
    onDownloadClick: () -> Unit,
    onTimelineClick: () -> Unit,
    onWechatClick: () -> Unit
) {
    // The 74 dp height includes the navigation-bar inset. Because background comes after that
    // padding, the fill covers only the area above the inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(74.dp)
            .navigationBarsPadding()
            .background(colorResource(R.color.color_C40000))
            .padding(start = 28.dp, end = 28.dp, top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // All three buttons share one enabled flag, so the whole bar is enabled or disabled
        // together.
        ActionButton(R.drawable.downloadw, "保存到相册", enabled, onDownloadClick)
        ActionButton(R.drawable.moments, "微信朋友圈", enabled, onTimelineClick)
        ActionButton(R.drawable.wechat, "微信好友", enabled, onWechatClick)
    }
}

@Composable
private fun ActionButton(
    icon: Int,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The fixed 98 dp width gives the three buttons equal slots for SpaceBetween. When enabled is
    // false, taps are ignored by clickable.
    Column(
        modifier = Modifier
            .width(98.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp))
        Spacer(modifier = Modifier.height(4.dp))
        // The label is limited to one ellipsized line, so a long text cannot grow the 74 dp bar.
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}
