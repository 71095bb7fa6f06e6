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

private const val API_BIDS_TOKEN = "customer/get/bids/token"

private const val API_QRCODE = "other/make/qrcode"

private const val QRCODE_SIZE = 260

private val PosterBgUrls = listOf(
    "https://download.poster-host.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg051.png"
)

private const val POSTER_CACHE_DIR = "customer_bids"

/**
 * With the defaults the page gets no params, and back and navigation do nothing unless the caller
 * passes handlers.
 */
@Composable
fun Bids(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBidsBidsPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Forwards exactly as Bids does, so both entry points show one page; behaviour changes belong in
 * CashbookCustomerBidsBidsPage.
 */
@Composable
fun CustomerBidsBidsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBidsBidsPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerBidsBidsPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = { },
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CustomerBidsPage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The effect and the remembered click lambdas read latestOnBack.value when they run, so they
    // call the newest onBack without being restarted or rebuilt.
    val latestOnBack = rememberUpdatedState(onBack)

    // Changing params gives a new route, which re-creates these four state holders and restarts
    // the LaunchedEffect keyed on route.
    val route = remember(params) { params.toBidsRouteState() }
    val customer = remember(route) { mutableStateOf(route.customer) }
    val bookId = remember(route) { mutableLongStateOf(route.bookId) }
    val token = remember(route) { mutableStateOf(route.token) }
    val shareHref = remember(route) { mutableStateOf(route.href) }

    // These four holders are not keyed on route, so their values carry over when params change.
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val posterIndex = remember { mutableIntStateOf(0) }
    val pageLoading = remember { mutableStateOf(false) }
    val actionLocked = remember { mutableStateOf(false) }

    // Resolve the share link/token from the route, then build the QR code for the poster.
    LaunchedEffect(route) {
        // A bookId of zero or below means the route carried no usable id.
        if (bookId.value <= 0L) {
            bookId.value = bookService.getBookId()
        }
        // Fallback order for the link is the route's href, then the customer map's "href".
        if (shareHref.value.isBlank()) {
            shareHref.value = customer.value["href"].asString().trim()
        }
        // Fallback order for the token is the route's token, then the customer map's "token", then
        // the token parsed out of the resolved href. That is why the href must be resolved first.
        if (token.value.isBlank()) {
            token.value = customer.value["token"].asString().trim()
            if (token.value.isBlank() && shareHref.value.isNotBlank()) {
                token.value = parseTokenFromHref(shareHref.value)
            }
        }
        // The page gives up only when all three sources are empty. Returning here skips the
        // loading state and the QR step entirely.
        if (customer.value.isEmpty() && shareHref.value.isBlank() && token.value.isBlank()) {
            Uni.showFailToast("页面参数异常")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        pageLoading.value = true
        try {
            // A known href is enough to draw the QR code. Without one, ensureShareToken must first
            // fill shareHref, and the QR code is built only when it reports success.
            if (shareHref.value.isNotBlank()) {
                ensureQrCode(logger = logger, qrBitmap = qrBitmap, shareHref = shareHref, showError = true)
            } else {
                val ok = ensureShareToken(
                    logger = logger,
                    shareHref = shareHref,
                    token = token,
                    bookId = bookId,
                    customer = customer,
                    showError = true,
                )
                if (ok) {
                    ensureQrCode(logger = logger, qrBitmap = qrBitmap, shareHref = shareHref, showError = true)
                }
            }
        } finally {
            pageLoading.value = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(
                title = "分享找车",
                onLeftCompletion = latestOnBack.value,
                extendBack = {
                    IconButton(
                        onClick = {
                            posterIndex.intValue = (posterIndex.intValue - 1 + 3) % 3
                        },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Text(text = "◀", color = colorResource(id = R.color.color_242424))
                    }
                },
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(top = 50.dp, bottom = 78.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                PosterPreview(
                    customer = customer.value,
                    qrBitmap = qrBitmap.value,
                    posterIndex = posterIndex.intValue,
                )
                // The spinner shows only while loading and before any QR bitmap exists, so an
                // existing bitmap stays visible without an overlay.
                if (pageLoading.value && qrBitmap.value == null) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(32.dp),
                        color = colorResource(id = R.color.color_C40000),
                    )
                }
            }
        }

        // All three buttons share one lock, so while actionLocked is true none of them can be
        // pressed.
        val disabled = actionLocked.value
        // The keys are state holders and other stable objects, so the lambda is rarely rebuilt. It
        // reads their current .value when clicked, not when it was created.
        val onSave = remember(scope, shareHref, token, bookId, customer, logger, context, latestOnBack) {
            {
                scope.launchCustomerBidsAction(
                    actionLocked = actionLocked,
                    logger = logger,
                    shareHref = shareHref,
                    token = token,
                    bookId = bookId,
                    customer = customer,
                    qrBitmap = qrBitmap,
                    context = context,
                    posterIndex = posterIndex,
                    latestOnBack = latestOnBack,
                    nodeId = 3002L,
                    nodeName = "保存图片",
                    success = "已保存图片到相册",
                    failure = "保存图片失败",
                    action = { targetContext, targetToken, bitmap ->
                        val uniqueName = "customer_share_${System.currentTimeMillis()}_$targetToken.png"
                        customerBidsSaveBitmapToGallery(targetContext, bitmap, uniqueName)
                    },
                )
            }
        }

        val onImage = remember(scope, shareHref, token, bookId, customer, logger, context, latestOnBack) {
            {
                scope.launchCustomerBidsAction(
                    actionLocked = actionLocked,
                    logger = logger,
                    shareHref = shareHref,
                    token = token,
                    bookId = bookId,
                    customer = customer,
                    qrBitmap = qrBitmap,
                    context = context,
                    posterIndex = posterIndex,
                    latestOnBack = latestOnBack,
                    nodeId = 3004L,
                    nodeName = "分享图片",
                    success = "已打开系统分享",
                    failure = "分享图片失败",
                    action = { targetContext, targetToken, bitmap ->
                        val path = customerBidsSaveShareBitmapToCache(targetContext, targetToken, bitmap)
                        customerBidsShareImage(
                            targetContext = targetContext,
                            imagePath = path,
                            title = "分享找车",
                        )
                    },
                )
            }
        }

        val onLink = remember(scope, shareHref, token, bookId, customer, logger, context, latestOnBack) {
            {
                scope.launchCustomerBidsAction(
                    actionLocked = actionLocked,
                    logger = logger,
                    shareHref = shareHref,
                    token = token,
                    bookId = bookId,
                    customer = customer,
                    qrBitmap = qrBitmap,
                    context = context,
                    posterIndex = posterIndex,
                    latestOnBack = latestOnBack,
                    nodeId = 3005L,
                    nodeName = "分享链接",
                    success = "已打开系统分享",
                    failure = "分享链接失败",
                    action = { targetContext, targetToken, bitmap ->
                        val path = customerBidsSaveShareBitmapToCache(targetContext, targetToken, bitmap)
                        customerBidsShareImage(
                            targetContext = targetContext,
                            imagePath = path,
                            title = customer.value["href"].asString().trim().ifBlank { "分享找车链接" },
                        )
                    },
                )
            }
        }

        ActionBar(
            enabled = !disabled,
            onSave = onSave,
            onImage = onImage,
            onLink = onLink,
        )
    }
}

private fun Map<String, Any>.toBidsRouteState(): BidsRouteState {
    val customer = this["customer"] as? Map<*, *>
    @Suppress("UNCHECKED_CAST")
    val customerMap = (customer?.mapKeys { it.key.toString() }?.mapValues { it.value } as Map<String, Any>?) ?: this
    return BidsRouteState(
        customer = customerMap,
        bookId = this["bookId"]?.toString()?.toLongOrNull() ?: 0L,
        token = this["token"].asString().trim(),
        href = this["href"].asString().trim(),
    )
}

@Composable
private fun PosterPreview(customer: Map<String, Any>, qrBitmap: Bitmap?, posterIndex: Int) {
    // A blank customer name falls back to the generic label.
    val shortName = customer["customerName"].asString().trim().ifBlank { "客户" }
    Box(
        modifier = Modifier
            .width(360.dp)
            .aspectRatio(0.68f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(24.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            colorResource(id = R.color.color_C40000),
                            colorResource(id = R.color.color_660102),
                        ),
                    ),
                ),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(50.dp),
        ) {
            // At the default font scale, 3 lines × 50sp line height fills the fixed 150dp height.
            // Larger font scales or more rows can overflow it.
            Text(
                text = autoTitleRows(shortName).joinToString("\n"),
                fontSize = 44.sp,
                lineHeight = 50.sp,
                fontWeight = FontWeight.W800,
                color = colorResource(id = R.color.color_FFFFFF),
                modifier = Modifier.height(150.dp),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(colorResource(id = R.color.color_FFFFFF)),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 22.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                        ) {
                            Text(
                                text = "期待有车之日，优质车源等您选购！",
                                color = colorResource(id = R.color.color_242424),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.W700,
                            )
                            Text(
                                text = "扫码填写：https：//share.example",
                                color = colorResource(id = R.color.color_C40000),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.W800,
                                maxLines = 1,
                            )
                        }
                        // The grey placeholder has the same 100dp size as the QR image, so the
                        // card layout does not shift when the bitmap arrives.
                        if (qrBitmap != null) {
                            Image(
                                bitmap = qrBitmap.asImageBitmap(),
                                contentDescription = "share-qrcode",
                                modifier = Modifier.size(100.dp),
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(100.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(colorResource(id = R.color.color_888888)),
                            )
                        }
                        Text(
                            text = "车商联系可跳转到牛蛙车商圈",
                            color = colorResource(id = R.color.color_C40000),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.W700,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionBar(
    enabled: Boolean,
    onSave: () -> Unit,
    onImage: () -> Unit,
    onLink: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = (-25).dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ActionButton(text = "保存图片", enabled = enabled, onClick = onSave, modifier = Modifier.weight(1f))
        ActionButton(text = "分享图片", enabled = enabled, onClick = onImage, modifier = Modifier.weight(1f))
        ActionButton(text = "分享链接", enabled = enabled, onClick = onLink, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun ActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                color = if (enabled) colorResource(id = R.color.color_C40000) else Color(0xFFAAAAAA),
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        color = colorResource(id = R.color.color_FFFFFF),
        fontSize = 15.sp,
        fontWeight = FontWeight.W700,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
    )
}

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
    val customerState = remember { mutableStateOf(customer) }
    val bookIdState = remember { mutableLongStateOf(bookId) }

    // Makes sure the share link and its token are known, asking the server for them if needed.
    suspend fun ensureShareToken(silent: Boolean = false): Boolean {
        // A token can be recovered from an already known link, so a missing token alone does not
        // cost a request.
        if (href.value.trim().isNotEmpty() && token.value.trim().isEmpty()) {
            token.value = parseTokenFromHref(href.value)
        }
        if (token.value.trim().isNotEmpty() && href.value.trim().isNotEmpty()) return true

        // A positive page bookId wins; with 0 it falls back to bookService.bookId.
        val x = if (bookIdState.longValue > 0) bookIdState.longValue else bookService.bookId
        val id = customerState.value.customerId()
        // All three ids must be positive, otherwise no request is sent.
        if (userService.user.userId <= 0 || x <= 0 || id <= 0) {
            if (!silent) Uni.showFailToast("参数异常，无法生成找车链接")
            return false
        }

        if (!silent) Uni.showLoading("正在生成链接...")
        return try {
            val resp = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "customer/get/bids/token",
                    params = mapOf("userId" to userService.user.userId, "bookId" to x, "id" to id)
                )
            }
            // Hidden before any toast so the failure message is not covered by the spinner.
            if (!silent) Uni.hideLoading()

            if (resp.responseCode() != 200) {
                if (!silent) Uni.showFailToast(resp.responseMsg("生成链接失败"))
                return false
            }

            val data = resp["data"].asMap() ?: emptyMap()
            href.value = data["href"].asString().trim()
            token.value = data["token"].asString().trim()
            // The server may send only the link; the token is then taken from it.
            if (token.value.isBlank() && href.value.isNotBlank()) token.value = parseTokenFromHref(href.value)

            if (href.value.isBlank() || token.value.isBlank()) {
                if (!silent) Uni.showFailToast("生成链接失败")
                return false
            }

            // Stored only on success, so later calls keep using the same book even if
            // bookService.bookId changes.
            bookIdState.longValue = x
            true
        } catch (ex: Throwable) {
            // Also hidden here because an exception skips the earlier hide.
            if (!silent) Uni.hideLoading()
            logger.error("[CustomerBids] ensureShareToken error", ex.message ?: "")
            if (!silent) Uni.showFailToast("网络异常，请稍后再试")
            false
        }
    }

}

@Composable
fun CashbookCustomerBidsBidsPage() {
    val logger = remember { Logger("BookCustomerBids") }
    val shareToken = remember { mutableStateOf("") }
    val shareLink = remember { mutableStateOf("") }
    val expireAt = remember { mutableLongStateOf(0L) }
    val shareInfo = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val backgroundIndex = remember { mutableIntStateOf(0) }
    // Returns true once target holds a bitmap. silent suppresses the loading indicator and all
    // toasts, and force regenerates even when a bitmap already exists.
    suspend fun ensureQrCode(target: MutableState<Bitmap?>, linkState: MutableState<String>, force: Boolean = false, silent: Boolean = false): Boolean {
        if (!force && getQrBitmap(target) != null) return true
        val text = getLinkText(linkState).trim()
        // A blank link fails immediately, before any loading indicator or toast is shown.
        if (text.isBlank()) return false
        if (!silent) {
            Uni.showLoading("正在生成二维码...")
        }
        try {
            var bitmap = withContext(Dispatchers.IO) {
                // A non-200 response yields null rather than throwing, so the local fallback below
                // still runs. Size 260 matches the 260x260 local generation.
                val result = httpManager.post("other/make/qrcode", mapOf("text" to text, "logo" to "", "size" to 260)) as Map<String, Any?>
                if (result.responseCode() != 200) {
                    null
                } else {
                    val url = extractQrcodeUrl(result["data"])
                    decodeCodeImage(url)
                }
            }
            // The loading indicator is hidden before the local fallback, so that step runs without
            // it.
            if (!silent) {
                Uni.hideLoading()
            }
            // Fall back to generating the QR code locally when the server gives no image.
            if (bitmap == null) {
                bitmap = withContext(Dispatchers.IO) {
                    val path = qrCodeService.generateQrCode(text, 260, 260)
                    if (path.isBlank()) {
                        null
                    } else {
                        BitmapFactory.decodeFile(path)
                    }
                }
            }
            if (bitmap == null) {
                if (!silent) {
                    Uni.showFailToast("二维码生成失败")
                }
                return false
            }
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
        // The share token must be in place before the QR code is built. A token failure skips QR
        // generation entirely.
        if (!ensureShareToken(logger, shareToken, shareLink, expireAt, shareInfo)) return false
        return ensureQrCode(qrBitmap, shareToken)
    }

    fun onSwitchBackgroundClick(backgroundIndex: MutableIntState) {
        // Wraps around the list. With three backgrounds, index 2 goes to 0.
        val next = (getBackgroundIndex(backgroundIndex) + 1) % PosterBgUrls.size
        setBackgroundIndex(backgroundIndex, next)
    }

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

private val PosterBgUrls = listOf(
    "https://cdn.example/poster/puzzle/bg/bg049.png",
    "https://cdn.example/poster/puzzle/bg/bg050.png",
    "https://cdn.example/poster/puzzle/bg/bg051.png",
)

// Customer bids action handling: the share or save flow and the click handlers
// that start it, plus the background switch control in the bids page.

@Composable
private fun cashbookCustomerBidsBidsPageLambda55Lambda48Lambda46(changeBgNum: MutableIntState) {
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
 * Runs one save or share for the bids poster. A scene of "download" saves to the album;
 * "WXSceneTimeline" and "WXSceneSession" share through WeChat.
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
    // A true result from the processing check drops the click before any coroutine starts.
    if (cashbookCustomerBidsBidsPageLambda39(processing)) return

    scope.launch {
        // These early returns come before the flag is set and loading is shown, so there is
        // nothing to undo when they exit.
        if (!cashbookCustomerBidsBidsPageEnsureShareAssets(logger, saveStatus, saveHint, pathId, status, filePath)) {
            return@launch
        }
        val qrBitmap = cashbookCustomerBidsBidsPageLambda30(filePath) ?: return@launch

        // The flag is raised only once the assets and QR bitmap exist; the finally block below
        // clears it on every later path.
        cashbookCustomerBidsBidsPageLambda40(processing, true)
        Uni.showLoading(if (scene == "download") "正在保存..." else "请稍候...")

        try {
            // Poster generation runs on the IO dispatcher to keep it off the main thread; the
            // coroutine resumes on the scope's dispatcher afterwards.
            val localPath = withContext(Dispatchers.IO) {
                cashbookCustomerBidsBidsPageGenPoster(context, qrBitmap, logger, status, displayBg)
            }
            // A blank path counts as failure. Returning here still runs the finally block.
            if (localPath.isBlank()) {
                Uni.showFailToast(if (scene == "download") "保存失败" else "分享失败")
                return@launch
            }

            if (scene != "download") {
                // "WXSceneTimeline" maps to 1; any other share scene, such as "WXSceneSession",
                // maps to 0.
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
                    // Leaves the success toast up for one second before leaving the page. The
                    // callback is read through the State at this point, so the latest one is used.
                    delay(1000L)
                    latestOnBack.value.invoke()
                }
            } else {
                // Only the "download" scene reaches this save path.
                val ok = cashbookCustomerBidsBidsPageSaveImageToAlbum(localPath)
                if (ok) Uni.showSuccessToast("保存成功") else Uni.showFailToast("保存失败")
            }
        } catch (e: Throwable) {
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
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val contentWidthPx = if (styleIndex == 2) 1282f else 1280f
    val baseWidthPx = if (styleIndex == 2) 640f else 1707f
    val maxWidthDp = 360f
    // Keeps the preview to 90% of the screen width, but never below 300dp or above 360dp. For
    // example, a 392dp screen gives 352.8dp, and a 320dp screen is raised to 300dp.
    val previewWidth = (screenWidthDp * 0.9f).coerceIn(300f, maxWidthDp)
    // Keeps the poster's aspect ratio. Styles 0 and 1 are 1707/1280 tall, so 360dp wide gives
    // about 480dp. Style 2 is 640/1282, so 360dp wide gives about 180dp.
    val previewHeight = previewWidth * baseWidthPx / contentWidthPx
    // Converts poster design pixels to preview dp
    val scale = previewWidth / contentWidthPx
    // Style 0 uses red body text with black user and banner text. Other styles use black body text
    // with white user and banner text.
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
        // styleIndex must be 0, 1 or 2, or this lookup throws.
        AsyncImage(
            model = PosterBgUrls[styleIndex],
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize()
        )
        // Only style 2 uses the horizontal layout; any other index is drawn as the vertical
        // poster.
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
    val brandLines = brandLines(item, false)
    val remarkLines = remarkLines(item, false)
    PosterText(customerPriceText(item, styleIndex == 0), 430f, 620f, 810f, 38f, textColor, scale)
    PosterText(customerCarTypesText(item), 430f, 710f, 810f, 38f, textColor, scale)
    // A single line is centred at 815, between the two-line rows at 790 and 840. An empty list
    // takes the two-line branch and draws blank text.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 430f, 815f, 810f, 38f, textColor, scale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, scale)
        PosterText(brandLines.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, scale)
    }

    PosterText(if (styleIndex == 0) customerAgeTextStyle0(item) else customerAgeTextStyle1(item), 430f, 916f, 810f, 38f, textColor, scale)
    PosterText("外观：" + customerOutColorText(item), 430f, 995f, 810f, 38f, textColor, scale)
    PosterText("内饰：" + customerInnerColorText(item), 430f, 1045f, 810f, 38f, textColor, scale)
    // Same centring rule as the brand lines, at 1135 versus 1110 and 1160.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 430f, 1135f, 810f, 38f, textColor, scale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, scale)
        PosterText(remarkLines.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, scale)
    }

    // The grey circle is drawn first and is 5 design px larger on each side than the avatar, so it
    // shows as a ring behind it.
    Box(
        modifier = Modifier
            .offset(designDp(238f, scale), designDp(1242f, scale))
            .size(designDp(154f, scale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )

    // A missing, failed or still-loading portrait all show the same default drawable.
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

    PosterText(customerPriceText(map, false), 420f, 232f, 832f, 24f, white, designScale)
    PosterText(customerCarTypesText(map), 420f, 300f, 832f, 24f, white, designScale)
    // One brand line sits at 368. Two lines go at 353 and 383, 30 apart around that point. An
    // empty list also takes this branch and draws two empty strings.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 420f, 368f, 832f, 24f, white, designScale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, white, designScale)
        PosterText(brandLines.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, white, designScale)
    }
    PosterText("外观：" + customerOutColorText(map), 420f, 421f, 832f, 24f, white, designScale)
    PosterText("内饰：" + customerInnerColorText(map), 420f, 451f, 832f, 24f, white, designScale)
    // The remark block does the same: one line at 505, or two lines at 495 and 530.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 420f, 505f, 832f, 24f, white, designScale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, white, designScale)
        PosterText(remarkLines.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, white, designScale)
    }
    // This 114 disc at 928,167 sits behind the 104 portrait at 933,172. That leaves a 5-unit ring
    // on every side.
    Box(
        modifier = Modifier
            .offset(designDp(928f, designScale), designDp(167f, designScale))
            .size(designDp(114f, designScale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )
    // The same portrait_bg image shows while loading, on error and when the URL is null.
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
    // The top edge is placed at bottom minus fontSize, so a line at bottom 232 with size 24 starts
    // at design y 208. No wrapping and one line with ellipsis keep long values inside the given
    // width.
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
    Box(
        modifier = Modifier
            .offset(designDp(x, designScale), designDp(y, designScale))
            .size(designDp(size, designScale))
            .background(colorResource(R.color.color_C4C4C4)),
        contentAlignment = Alignment.Center
    ) {
        // The 142 white square is centered in the 146 grey one, leaving a 2-unit grey border. The
        // 122 bitmap leaves 10 units of white on each side.
        Box(
            modifier = Modifier
                .size(designDp(qrSize, designScale))
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            if (qrBitmap == null) {
                // This font size is not multiplied by designScale, unlike the poster text.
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
    Column(
        modifier = Modifier
            .width(98.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp))
        Spacer(modifier = Modifier.height(4.dp))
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

internal fun exportPosterToFile(
    context: Context,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int,
    logger: Logger
): String {
    // Any Throwable, including out-of-memory errors, is logged and turned into an empty-string
    // return instead of propagating.
    return try {
        val bitmap = buildPosterBitmap(customer, qrBitmap, styleIndex)
        val dir = File(context.cacheDir, "customer_bids")
        dir.mkdirs()
        // The timestamp gives each export its own file in the cache directory.
        val file = File(dir, "customer_bids_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // Recycle only after compress has written the PNG.
        bitmap.recycle()
        file.absolutePath
    } catch (error: Throwable) {
        logger.error("[CustomerBids] export poster error", error.message.orEmpty())
        ""
    }
}

private fun buildPosterBitmap(
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
): Bitmap {
    // Style 2 is the horizontal layout; the others are vertical.
    val width = if (styleIndex == 2) 1282 else 1280
    val height = if (styleIndex == 2) 640 else 1707
    // A 1280x1707 ARGB_8888 bitmap takes 1280*1707*4 = 8,739,840 bytes, so a vertical poster costs
    // about 8.7 MB.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // styleIndex must be 0, 1 or 2; any other value throws here, and exportPosterToFile catches
    // it.
    val bg = loadRemoteBitmap(PosterBgUrls[styleIndex])
    if (bg != null) {
        // A null source rect scales the whole background to fill the poster, whatever its own
        // size.
        canvas.drawBitmap(bg, null, Rect(0, 0, width, height), paint)
    } else {
        // If the background download fails, style 0 falls back to white and the other styles to
        // red.
        canvas.drawColor(if (styleIndex == 0) android.graphics.Color.WHITE else android.graphics.Color.rgb(196, 0, 0))
    }
    if (styleIndex == 2) drawHorizontalPoster(canvas, paint, customer, qrBitmap)
    else drawVerticalPoster(canvas, paint, customer, qrBitmap, styleIndex)
    // The background has already been drawn into the poster's own pixels, so it can be freed here.
    bg?.recycle()
    return bitmap
}

private data class BidsRouteState(
    val bookId: Long,
    val customer: Map<String, Any?>,
    val href: String,
    val token: String
)

private fun drawVerticalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
) {
    val textColor = if (styleIndex == 0) Color.rgb(196, 0, 0) else Color.BLACK
    val nameColor = if (styleIndex == 0) Color.BLACK else Color.WHITE
    val tipColor = if (styleIndex == 0) Color.BLACK else Color.WHITE
    val brands = customer.brandLines(false)
    val remarks = customer.remarkLines(false)
    /**
     * Only style 0 adds the buy type to the price line.
     */
    canvas.drawSingleLineText(customer.customerPriceText(styleIndex == 0), 430f, 620f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 430f, 710f, 810f, 38f, textColor, paint)
    /**
     * A single brand line sits on a baseline between the two-line positions (815 between 790 and
     * 840).
     */
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 430f, 815f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, paint)
    }
    canvas.drawSingleLineText(
        if (styleIndex == 0) customer.customerAgeTextStyle0() else customer.customerAgeTextStyle1(),
        430f, 916f, 810f, 38f, textColor, paint
    )
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 430f, 995f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 430f, 1045f, 810f, 38f, textColor, paint)
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 430f, 1135f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, paint)
    }
    drawAvatar(canvas, paint, 315f, 1319f, 77f, 72f)
    /**
     * Nickname, tips and QR block sit at fixed positions regardless of how many brand or remark
     * lines were drawn.
     */
    canvas.drawSingleLineText(userService.user.nickname, 416f, 1301f, 800f, 50f, nameColor, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 416f, 1357f, 600f, 36f, tipColor, paint)
    canvas.drawSingleLineText("有合适的车请识别二维码", 416f, 1407f, 620f, 36f, tipColor, paint)
    drawQrBlock(canvas, paint, qrBitmap, 831f, 1215f, 226f, 222f, 202f)
}

private fun drawHorizontalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap
) {
    val brands = customer.brandLines(true)
    val remarks = customer.remarkLines(true)
    canvas.drawSingleLineText(customer.customerPriceText(false), 420f, 232f, 832f, 24f, Color.WHITE, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 420f, 300f, 832f, 24f, Color.WHITE, paint)
    // Same one-line or two-line layout as the vertical poster, scaled to the smaller horizontal
    // sizes.
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 420f, 368f, 832f, 24f, Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, Color.WHITE, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, Color.WHITE, paint)
    }
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 420f, 421f, 832f, 24f, Color.WHITE, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 420f, 451f, 832f, 24f, Color.WHITE, paint)
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 420f, 505f, 832f, 24f, Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, Color.WHITE, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, Color.WHITE, paint)
    }
    drawAvatar(canvas, paint, 985f, 224f, 57f, 52f)
    canvas.drawSingleLineText(userService.user.nickname, 942f, 321f, 250f, 30f, Color.WHITE, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 912f, 352f, 320f, 20f, Color.WHITE, paint)
    drawQrBlock(canvas, paint, qrBitmap, 911f, 380f, 146f, 142f, 122f)
}

private fun drawAvatar(
    canvas: Canvas,
    paint: Paint,
    centerX: Float,
    centerY: Float,
    bgRadius: Float,
    imgRadius: Float
) {
    paint.color = Color.rgb(240, 240, 240)
    canvas.drawCircle(centerX, centerY, bgRadius, paint)
    // The portrait is fetched again on every draw and recycled right after use.
    val avatar = loadRemoteBitmap(userService.user.portraitUrl)
    if (avatar == null) {
        // Grey placeholder when the portrait can't be loaded
        paint.color = Color.rgb(220, 220, 220)
        canvas.drawCircle(centerX, centerY, imgRadius, paint)
        return
    }
    canvas.drawCircleBitmap(
        avatar,
        RectF(centerX - imgRadius, centerY - imgRadius, centerX + imgRadius, centerY + imgRadius),
        paint
    )
    avatar.recycle()
}

// Grey frame, white inner square, then the QR code centered inside
private fun drawQrBlock(
    canvas: Canvas,
    paint: Paint,
    qrBitmap: Bitmap,
    x: Float,
    y: Float,
    outer: Float,
    inner: Float,
    code: Float
) {
    paint.color = Color.rgb(196, 196, 196)
    canvas.drawRect(x, y, x + outer, y + outer, paint)
    // Both squares share one top-left corner. For vertical 226/222/202, the white square is inset
    // 2 and the code 12 on each side.
    val innerOffset = (outer - inner) / 2f
    paint.color = Color.WHITE
    val innerLeft = x + innerOffset
    val innerTop = y + innerOffset
    canvas.drawRect(innerLeft, innerTop, innerLeft + inner, innerTop + inner, paint)
    val codeOffset = (outer - code) / 2f
    val codeLeft = x + codeOffset
    val codeTop = y + codeOffset
    canvas.drawBitmap(qrBitmap, null, RectF(codeLeft, codeTop, codeLeft + code, codeTop + code), paint)
}

private fun Canvas.drawSingleLineText(
    text: String,
    x: Float,
    baselineY: Float,
    width: Float,
    fontSize: Float,
    color: Int,
    paint: Paint,
    bold: Boolean = false
) {
    paint.color = color
    paint.textSize = fontSize
    paint.isFakeBoldText = bold
    // Blank text is drawn as "不限", so missing fields and the empty "" lines used for absent brands
    // or remarks still show a placeholder.
    drawText(paint.ellipsize(text.ifBlank { "不限" }, width), x, baselineY, paint)
    // Reset so the next text drawn with this shared paint is not bold.
    paint.isFakeBoldText = false
}

// Shortens the text with a trailing ellipsis until it fits the given width
private fun Paint.ellipsize(text: String, width: Float): String {
    if (measureText(text) <= width) {
        return text
    }
    var length = text.length
    while (length > 0) {
        // Drops one character per pass until text plus "…" fits the width. If even a single
        // character does not fit, length reaches 0 and only "…" is returned.
        if (measureText(text.substring(0, length) + "…") <= width) {
            break
        }
        length--
    }
    if (length <= 0) {
        return "…"
    }
    return text.substring(0, length) + "…"
}

private fun Canvas.drawCircleBitmap(bitmap: Bitmap, rect: RectF, paint: Paint) {
    // Save and restore around the oval clip so it does not cut off anything drawn later on this
    // canvas.
    val saveCount = save()
    val path = Path()
    path.addOval(rect, Path.Direction.CW)
    clipPath(path)
    drawBitmap(bitmap, null, rect, paint)
    restoreToCount(saveCount)
}

private fun parseTokenFromHref(href: String): String {
    val value = href.trim()
    if (value.isBlank()) {
        return ""
    }
    val index = value.indexOf("token=")
    if (index < 0) {
        return ""
    }
    // Skip past "token=" and cut at the next query parameter
    val token = value.substring(index + 6).substringBefore("&")
    return runCatching { URLDecoder.decode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
}

private fun extractQrcodeUrl(value: Any?): String {
    if (value is String) {
        return value.trim()
    }
    val map = value.asMap() ?: emptyMap()
    // A "data" entry wins over "url". Values that are neither a string nor a map give "".
    return map["data"].asString().trim().ifBlank { map["url"].asString().trim() }
}

// Accepts a local file path, an http(s) URL, a data URI or plain Base64
private fun decodeCodeImage(rawValue: String): Bitmap? {
    var value = rawValue.trim()
    if (value.isBlank()) {
        return null
    }
    // Checked in this order: absolute file path, then http(s) URL, then data URI, then bare
    // Base64.
    if (value.startsWith("/")) {
        return BitmapFactory.decodeFile(value)
    }
    if (value.startsWith("http")) {
        return loadRemoteBitmap(value)
    }
    if (value.startsWith("data:image")) {
        // A data URI with no comma leaves an empty value, which returns null below.
        value = value.substringAfter(",", "")
    }
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        // Whitespace is stripped first because Base64 text may arrive wrapped across lines. Bad
        // Base64 or undecodable bytes yield null.
        val bytes = Base64.decode(Regex("\\s+").replace(value, ""), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        // Blocks the calling thread for up to 8 s to connect plus 8 s per read. Any failure,
        // including a non-image body, gives null.
        val connection = URL(value).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.instanceFollowRedirects = true
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}

// Route arguments may be nested under "params" or "data", and the customer under several keys
private fun Map<String, Any?>.toBidsRouteState(): BidsRouteState {
    val source = this["params"].asMap() ?: this["data"].asMap() ?: this
    val customer = source["customer"].asMap()
        ?: source["item"].asMap()
        ?: source["row"].asMap()
        ?: (if (source.customerId() <= 0L && !source.containsKey("carBrands")) null else source)
        ?: emptyMap()
    // A zero or negative bookId in the nested source falls back to the top-level map.
    val bookId = source["bookId"].asLong().takeIf { it > 0L } ?: this["bookId"].asLong()
    val href = source["href"].asString().trim().ifBlank { customer["href"].asString().trim() }
    val token = source["token"].asString().trim().ifBlank { customer["token"].asString().trim() }
    return BidsRouteState(bookId, customer, href, token)
}

private fun Map<String, Any?>.customerId(): Long {
    return this["id"].asLong().takeIf { it > 0L } ?: this["customerId"].asLong()
}

private fun Map<String, Any?>.customerPriceText(includeBuyType: Boolean): String {
    val startPrice = this["startPrice"].asString().trim()
    val endPrice = this["endPrice"].asString().trim()
    var buyTypeText = ""
    if (includeBuyType) {
        val buyType = this["buyType"].asString().trim()
        // "都可以" adds no suffix. With 10, 20 and 全款 the result is "10-20 万元 (全款购车)". The trim drops
        // the trailing space when there is no suffix.
        if (buyType.isNotBlank() && buyType != "都可以") {
            buyTypeText = "(" + buyType + "购车)"
        }
    }
    if (startPrice.isNotBlank() && endPrice.isNotBlank()) {
        if (includeBuyType) {
            return (startPrice + "-" + endPrice + " 万元 " + buyTypeText).trim()
        }
        return startPrice + "-" + endPrice + " 万元"
    }
    if (includeBuyType) {
        return ("不限 " + buyTypeText).trim()
    }
    return "不限"
}

private fun Map<String, Any?>.customerCarTypesText(): String {
    return joinTextList(this["carTypes"], "不限")
}

private fun Map<String, Any?>.customerBrandText(): String {
    return this["carBrands"].asValueList().mapNotNull { item ->
        val brand = item.asMap() ?: emptyMap()
        (brand["brand"].asString().trim() + " " + brand["series"].asString().trim())
            .trim()
            .takeIf { it.isNotBlank() }
    }.joinToString("、").ifBlank { "不限" }
}

private fun Map<String, Any?>.customerAgeTextStyle0(): String {
    val carAge = get("carAge").asString().trim()
    if (carAge.isBlank()) return "不限车龄"
    if (carAge == "自定义车龄范围") {
        val start = get("startAge").asString().trim()
        val end = get("endAge").asString().trim()
        // Both ends are required; if either is blank the range reads as unrestricted.
        return if (start.isNotBlank() && end.isNotBlank()) "$start-$end 年" else "不限车龄"
    }
    if (carAge == "自定义上牌日期") {
        // Each date falls back to "不限" on its own, so one open end is still shown.
        val start = get("startLicenceDate").asString().trim().ifBlank { "不限" }
        val end = get("endLicenceDate").asString().trim().ifBlank { "不限" }
        return "${start.formatYearMonthOrSelf()} - ${end.formatYearMonthOrSelf()}"
    }
    return carAge
}

private fun Map<String, Any?>.customerAgeTextStyle1(): String {
    return get("carAge").asString().trim().ifBlank { "不限车龄" }
}

private fun Map<String, Any?>.customerOutColorText(): String {
    return joinTextList(get("outColors"), "不限")
}

private fun Map<String, Any?>.customerInnerColorText(): String {
    return joinTextList(get("innerColors"), "不限")
}

private fun Map<String, Any?>.customerRemarkText(): String {
    return get("remarks").asString().trim().ifBlank { "无" }
}

private fun Map<String, Any?>.brandLines(isHorizontal: Boolean): List<String> {
    val text = customerBrandText()
    if (text.length < 20) return listOf(text)
    val first = text.take(20)
    val rest = text.drop(20)
    // Horizontal always yields two entries, even when the second is blank. Vertical drops a blank
    // second line. The second line is never truncated.
    return if (isHorizontal || rest.isNotBlank()) listOf(first, rest) else listOf(first)
}

// At most two lines; anything beyond the second line is cut off with an ellipsis.
private fun Map<String, Any?>.remarkLines(isHorizontal: Boolean): List<String> {
    val text = customerRemarkText()
    if (text == "无") return listOf(text)
    val start = if (isHorizontal) 17 else 16
    val end = if (isHorizontal) 33 else 31
    if (text.length < start) return listOf(text)
    // Horizontal example: 40 chars gives chars 0–16, then chars 17–32 plus "…". A 33-char text
    // still fits, with 16 chars on line two and no ellipsis.
    if (text.length < end + 1) return listOf(text.take(start), text.drop(start))
    val third = text.substring(start, end) + "…"
    return listOf(text.take(start), third)
}

private fun String.formatYearMonthOrSelf(): String {
    // "2020-05" becomes "2020年05月". "不限" and blank input pass through unchanged.
    return if (this == "不限" || trim().isBlank()) this else "${replace("-", "年")}月"
}

private fun joinTextList(value: Any?, emptyText: String): String {
    val items = value.asValueList()
        .mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
    val result = items.joinToString("、")
    return result.ifBlank { emptyText }
}

/**
 * Falls back to "status" when "code" is missing or not numeric. Returns 0 when neither is usable.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

private fun designDp(value: Float, scale: Float): Dp = (value * scale).dp

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMapValue()
        is String -> try {
            // Strings are parsed as JSON objects; text that is not valid JSON yields null.
            JSONObject(this).toMapValue()
        } catch (_: Throwable) {
            null
        }

        else -> null
    }
}

private fun Any?.asValueList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> try {
            // A plain non-JSON string yields an empty list, not a one-item list.
            JSONArray(this).toListValue()
        } catch (_: Throwable) {
            emptyList<Any?>()
        }

        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(normalizeJsonValue(opt(index)))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        // JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted
        // recursively.
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}
