/*
 * Builds a share page for one customer's car request: route params become a book id, a customer
 * map, a share link and a token, and a launched effect fills in missing values, asks the server
 * for a link when there is none, and then builds a QR bitmap of that link. A Compose card previews
 * the poster, and three buttons save or share a poster drawn on an Android Canvas. Every button
 * runs launchCustomerBidsAction, which checks the link and QR again, draws the poster on the IO
 * dispatcher, writes it as a PNG under the cache dir and hands the file to the album saver or the
 * system share sheet. The effect and the actions share the same remembered state holders, and
 * actionLocked lets only one action run at a time. Helpers at the end turn loose JSON values into
 * maps, lists, strings and numbers.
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
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.getSystemShareService
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.CoroutineScope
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
import android.graphics.Path
import android.graphics.RectF
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import androidx.compose.ui.unit.Dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server path for the share-link request; ensureShareToken posts to the same path written as a
 * literal.
 */
private const val API_BIDS_TOKEN = "customer/get/bids/token"

/**
 * Server path for QR image generation; ensureQrCode posts to the same path written as a literal.
 */
private const val API_QRCODE = "other/make/qrcode"

/**
 * QR side length in pixels. It is sent to the server and passed as both width and height to the
 * local generator.
 */
private const val QRCODE_SIZE = 260

/**
 * Poster backgrounds indexed by style 0..2. buildPosterBitmap indexes this list directly, so the
 * style index must stay inside that range, and posterIndex's mod-3 stepping keeps it there.
 */
private val PosterBgUrls = listOf(
    "https://download.poster-host.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-host.example/poster/puzzle/bg/bg051.png"
)

/**
 * Subdirectory of cacheDir that holds every poster PNG written by this file.
 */
private const val POSTER_CACHE_DIR = "customer_bids"

/**
 * Route entry point with no-op defaults; it only forwards to CashbookCustomerBidsBidsPage.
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
 * Second entry name with the same forwarding as Bids.
 */
@Composable
fun CustomerBidsBidsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerBidsBidsPage(params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds the page state, resolves the link and QR code on entry, and wires the three action buttons
 * to launchCustomerBidsAction.
 */
@Composable
fun CashbookCustomerBidsBidsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = { },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered so one logger instance serves every recomposition.
    val logger = remember { Logger("CustomerBidsPage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // LaunchedEffect(route) does not restart when onBack changes, so it and the nav bar read the
    // newest lambda through this holder.
    val latestOnBack = rememberUpdatedState(onBack)

    // Recomputed only when the params map is no longer equal to the previous one. All holders
    // keyed on route are then recreated from the new values.
    val route = remember(params) { params.toBidsRouteState() }
    val customer = remember(route) { mutableStateOf(route.customer) }
    val bookId = remember(route) { mutableLongStateOf(route.bookId) }
    val token = remember(route) { mutableStateOf(route.token) }
    val shareHref = remember(route) { mutableStateOf(route.href) }

    // The QR bitmap is keyed on route; the other three holders are not, so their values carry over
    // when params change.
    val qrBitmap = remember(route) { mutableStateOf<Bitmap?>(null) }
    // Poster style 0..2, read by both the preview and buildPosterBitmap. The nav bar arrow steps
    // it.
    val posterIndex = remember { mutableIntStateOf(0) }
    // True only while the entry effect is resolving the link and QR code. It drives the spinner.
    val pageLoading = remember { mutableStateOf(false) }
    // Guards the action buttons so that only one save or share runs at a time.
    val actionLocked = remember { mutableStateOf(false) }

    // Resolve the share link/token from the route, then build the QR code for the poster.
    LaunchedEffect(route) {
        // A book id of zero or less means the route carried none, so the book service's current id
        // is used.
        if (bookId.value <= 0L) {
            bookId.value = bookService.getBookId()
        }
        // The customer map is the next source for the link and token. If the token is still blank,
        // it can be read out of the link's query string.
        if (shareHref.value.isBlank()) {
            shareHref.value = customer.value["href"].asString().trim()
        }
        if (token.value.isBlank()) {
            token.value = customer.value["token"].asString().trim()
            if (token.value.isBlank() && shareHref.value.isNotBlank()) {
                // Example: a link ending in "?id=7&token=ab%20c" gives the token "ab c".
                token.value = parseTokenFromHref(shareHref.value)
            }
        }
        // With no customer, link or token there is nothing to share. The page toasts and goes
        // back, and the return skips every network call.
        if (customer.value.isEmpty() && shareHref.value.isBlank() && token.value.isBlank()) {
            Uni.showFailToast("页面参数异常")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        // The finally block resets the flag even when a step throws or the effect is cancelled.
        pageLoading.value = true
        try {
            // A known link needs only its QR code and skips the server token request. Without a
            // link, ensureShareToken must succeed first, because the QR code encodes the link.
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
            // The right button steps the style backwards: (i - 1 + 3) % 3 maps 0 to 2, 2 to 1 and
            // 1 to 0. Adding 3 keeps the left operand non-negative, since Kotlin's % keeps the
            // sign of the dividend.
            NavBar(
                title = "分享找车",
                onBackClick = latestOnBack.value,
                rightButton = {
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

            // weight(1f) takes the height left under the nav bar. The 78dp bottom padding keeps
            // the card clear of the ActionBar drawn over the bottom of the outer Box.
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
                // The spinner shows only before the first QR bitmap exists. Later runs with a
                // cached bitmap show no spinner.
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

        // Reading the lock here makes the ActionBar recompose whenever an action sets or clears
        // it.
        val disabled = actionLocked.value
        // actionLocked, qrBitmap and posterIndex are not keys, but they are holders read when the
        // lambda runs, so each tap sees their current values. qrBitmap is recreated on a route
        // change together with shareHref, which is a key.
        val onSave = remember(scope, shareHref, token, bookId, customer, logger, context, latestOnBack) {
            {
                // nodeId and nodeName only label the behavior log entry and the error log. The
                // save action names the file with the current millis and the token, so repeated
                // saves never overwrite each other, then hands the path to the album saver.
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
                // Image share: the poster is written as customer_share_<token>.png, so shares for
                // the same token overwrite one file, and the system share opens with a fixed
                // title.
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
                // Link share sends the same poster image as onImage. The only difference is the
                // title: the trimmed share link, or fixed fallback text when the link is blank.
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
                            title = shareHref.value.trim().ifBlank { "分享找车链接" },
                        )
                    },
                )
            }
        }

        // Declared last in the BottomCenter-aligned Box, so it is drawn over the bottom of the
        // page.
        ActionBar(
            enabled = !disabled,
            onSave = onSave,
            onImage = onImage,
            onLink = onLink,
        )
    }
}

/**
 * Compose preview of the poster, separate from the Canvas drawing that is saved and shared. Its
 * fixed width of 360dp and aspect ratio of 0.68 give a height of about 529dp.
 */
@Composable
private fun PosterPreview(customer: Map<String, Any?>, qrBitmap: Bitmap?, posterIndex: Int) {
    // A blank customer name falls back to fixed default text, so the title is never empty.
    val shortName = customer["customerName"].asString().trim().ifBlank { "客户" }
    Box(
        modifier = Modifier
            .width(360.dp)
            .aspectRatio(0.68f),
    ) {
        // The gradient box is drawn first, and the Column declared after it draws on top.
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
            // autoTitleRows gives up to three rows. At the default font scale, three 50sp lines
            // match the fixed 150dp height.
            Text(
                text = autoTitleRows(shortName).joinToString("\n"),
                fontSize = 44.sp,
                lineHeight = 50.sp,
                fontWeight = FontWeight.W800,
                color = colorResource(id = R.color.color_FFFFFF),
                modifier = Modifier.height(150.dp),
            )
            // weight(1f) with Bottom arrangement pushes the white info card to the bottom of the
            // poster.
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
                        // card keeps its layout when the bitmap arrives.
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

/**
 * Three buttons with equal weight share the width with 12dp gaps. The row is lifted 25dp above the
 * bottom edge.
 */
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

/**
 * A Text styled as a button. When disabled it turns grey, and clickable(enabled = false) ignores
 * taps.
 */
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

// Splits the customer name into the poster's title rows, at most three rows of four characters.
private fun autoTitleRows(name: String): List<String> = name.chunked(4).take(3)

// Makes sure the share link and its token are known, asking the server for them if needed.
private suspend fun ensureShareToken(
    logger: Logger,
    shareHref: MutableState<String>,
    token: MutableState<String>,
    bookId: MutableLongState,
    customer: MutableState<Map<String, Any?>>,
    showError: Boolean,
): Boolean {
    // A known link with a blank token gives its token by parsing. When both values are then
    // present, the function returns without a network call.
    if (shareHref.value.isNotBlank() && token.value.isBlank()) token.value = parseTokenFromHref(shareHref.value)
    if (token.value.isNotBlank() && shareHref.value.isNotBlank()) return true
    // The stored book id wins when positive; otherwise the book service's id is used. It is
    // written back only after a successful response.
    val x = if (bookId.longValue > 0) bookId.longValue else bookService.bookId
    val id = customer.value.customerId()
    // All three ids must be positive. customerId reads "id" first, then "customerId".
    if (userService.user.userId <= 0 || x <= 0 || id <= 0) {
        if (showError) Uni.showFailToast("参数异常，无法生成找车链接")
        return false
    }
    // Both callers pass showError true, so the loading dialog and the toasts always appear on
    // those paths.
    if (showError) Uni.showLoading("正在生成链接...")
    return try {
        // The request runs on the IO dispatcher. The result is read as a generic map.
        val resp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/get/bids/token", mapOf("userId" to userService.user.userId, "bookId" to x, "id" to id))
        }
        // The dialog is hidden before the response is checked, so every non-throwing path closes
        // it.
        if (showError) Uni.hideLoading()
        // responseCode reads "code", then falls back to "status"; any value other than 200 fails.
        if (resp.responseCode() != 200) {
            if (showError) Uni.showFailToast(resp.responseMsg("生成链接失败"))
            return false
        }
        // Expected shape: data holds href and token. A blank token falls back to the one parsed
        // from the returned href.
        val data = resp["data"].asMap() ?: emptyMap()
        shareHref.value = data["href"].asString().trim()
        token.value = data["token"].asString().trim().ifBlank { parseTokenFromHref(shareHref.value) }
        // The holders are written before this check, so a failed response still leaves whatever
        // the server returned in them.
        if (shareHref.value.isBlank() || token.value.isBlank()) {
            if (showError) Uni.showFailToast("生成链接失败")
            return false
        }
        // The book id used for the request is saved only after a link and a token were both
        // obtained.
        bookId.longValue = x
        true
    } catch (ex: Throwable) {
        if (showError) Uni.hideLoading()
        logger.error("[CustomerBids] ensureShareToken error", ex.message ?: "")
        if (showError) Uni.showFailToast("网络异常，请稍后再试")
        false
    }
}

// Builds the QR code of the share link: the server's image first, a locally generated one when the
// server gives none.
private suspend fun ensureQrCode(
    logger: Logger,
    qrBitmap: MutableState<Bitmap?>,
    shareHref: MutableState<String>,
    showError: Boolean,
): Boolean {
    // A cached bitmap ends the call at once, so each holder gets a QR code built at most once.
    if (qrBitmap.value != null) return true
    val text = shareHref.value.trim()
    // The QR code encodes the trimmed link, so without a link there is nothing to build.
    if (text.isBlank()) return false
    if (showError) Uni.showLoading("正在生成二维码...")
    return try {
        var bitmap = withContext(Dispatchers.IO) {
            // The server may return the image as a string or inside a map. extractQrcodeUrl picks
            // out the string, and decodeCodeImage accepts a path, a URL, a data URI or Base64.
            val result = httpManager.post<Map<String, Any?>>("other/make/qrcode", mapOf("text" to text, "logo" to "", "size" to QRCODE_SIZE))
            if (result.responseCode() != 200) null else decodeCodeImage(extractQrcodeUrl(result["data"]))
        }
        if (showError) Uni.hideLoading()
        // Fallback: the local generator writes a file and returns its path, which is decoded here.
        // A null or blank path leaves the bitmap null.
        if (bitmap == null) {
            bitmap = withContext(Dispatchers.IO) {
                val path = qrCodeService.generateQrCode(text, QRCODE_SIZE, QRCODE_SIZE)
                if (path.isNullOrBlank()) null else BitmapFactory.decodeFile(path)
            }
        }
        if (bitmap == null) {
            if (showError) Uni.showFailToast("二维码生成失败")
            return false
        }
        // The holder is set only on success; a failure leaves it null, so the next call tries
        // again.
        qrBitmap.value = bitmap
        true
    } catch (e: Throwable) {
        if (showError) Uni.hideLoading()
        logger.error("[CustomerBids] ensureQrCode error", e.message.orEmpty())
        if (showError) Uni.showFailToast("网络异常，请稍后再试")
        false
    }
}

// One save or share of the poster: link and QR code first, then the poster bitmap handed to action.
// actionLocked keeps a second tap out while one runs.
private fun CoroutineScope.launchCustomerBidsAction(
    actionLocked: MutableState<Boolean>,
    logger: Logger,
    shareHref: MutableState<String>,
    token: MutableState<String>,
    bookId: MutableLongState,
    customer: MutableState<Map<String, Any?>>,
    qrBitmap: MutableState<Bitmap?>,
    context: Context,
    posterIndex: MutableIntState,
    latestOnBack: State<() -> Unit>,
    nodeId: Long,
    nodeName: String,
    success: String,
    failure: String,
    action: suspend (Context, String, Bitmap) -> Unit,
) {
    // The lock is checked and set before launch, on the caller's thread, so a second tap that
    // arrives before the coroutine starts returns here.
    if (actionLocked.value) return
    actionLocked.value = true
    launch {
        // && short-circuits, so the QR step runs only after the link and token are in place.
        // Either failure yields null.
        val qr = if (ensureShareToken(logger, shareHref, token, bookId, customer, true) &&
            ensureQrCode(logger, qrBitmap, shareHref, true)
        ) qrBitmap.value else null
        // The ensure functions have already shown their own toasts, so this branch only releases
        // the lock.
        if (qr == null) {
            actionLocked.value = false
            return@launch
        }
        Uni.showLoading("请稍候...")
        try {
            // Drawing runs on the IO dispatcher because buildPosterBitmap downloads the background
            // and avatar with blocking HTTP.
            val poster = withContext(Dispatchers.IO) { buildPosterBitmap(customer.value, qr, posterIndex.intValue) }
            // The token is passed so that actions can build file names from it.
            action(context, token.value, poster)
            Uni.showSuccessToast(success)
            // runCatching keeps a failed log call from turning a success into the failure toast.
            runCatching { getSystemService().reportBehaviorLog("分享找车", "$nodeId-$nodeName") }
        } catch (e: Throwable) {
            logger.error("[CustomerBids] $nodeName error", e.message.orEmpty())
            Uni.showFailToast(failure)
        } finally {
            // The dialog is closed and the lock released on success, on error and on cancellation.
            Uni.hideLoading()
            actionLocked.value = false
        }
    }
}

/**
 * Creates the cache subdirectory if it is missing, then writes a PNG to it, replacing any file of
 * the same name. The quality argument does not change lossless PNG output.
 */
private fun customerBidsPosterFile(context: Context, fileName: String, bitmap: Bitmap): String {
    val dir = File(context.cacheDir, POSTER_CACHE_DIR).apply { mkdirs() }
    val file = File(dir, fileName)
    FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) }
    return file.absolutePath
}

/**
 * The poster is first written to the cache, and the album saver gets that file path.
 */
private fun customerBidsSaveBitmapToGallery(context: Context, bitmap: Bitmap, fileName: String) {
    Uni.saveImageToPhotosAlbum(customerBidsPosterFile(context, fileName, bitmap))
}

/**
 * One fixed name per token, so each new share replaces the previous file for that token.
 */
private fun customerBidsSaveShareBitmapToCache(context: Context, token: String, bitmap: Bitmap): String =
    customerBidsPosterFile(context, "customer_share_$token.png", bitmap)

/**
 * The local file path travels in the imageUrl field, with type IMAGE.
 */
private suspend fun customerBidsShareImage(targetContext: Context, imagePath: String, title: String) {
    getSystemShareService().share(ShareContent(ShareType.IMAGE, title = title, imageUrl = imagePath))
}

/**
 * Draws a poster, writes it under a millis-based name and returns the absolute path, or "" when
 * any step throws. It must be called off the main thread, because buildPosterBitmap opens HTTP
 * connections.
 */
internal fun exportPosterToFile(
    context: Context,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int,
    logger: Logger
): String {
    return try {
        val bitmap = buildPosterBitmap(customer, qrBitmap, styleIndex)
        val dir = File(context.cacheDir, "customer_bids")
        dir.mkdirs()
        val file = File(dir, "customer_bids_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // The poster is recycled once written; only the file path leaves this function.
        bitmap.recycle()
        file.absolutePath
    } catch (error: Throwable) {
        logger.error("[CustomerBids] export poster error", error.message.orEmpty())
        ""
    }
}

/**
 * Allocates the canvas, paints the background image or a flat color, and then draws one of the two
 * layouts.
 */
private fun buildPosterBitmap(
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
): Bitmap {
    // Style 2 is the horizontal layout; the others are vertical.
    val width = if (styleIndex == 2) 1282 else 1280
    // Vertical styles are 1280 by 1707 pixels. At 4 bytes per ARGB_8888 pixel that is 8,739,840
    // bytes per poster.
    val height = if (styleIndex == 2) 640 else 1707
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // A blocking download. The list index throws for any style outside 0..2.
    val bg = loadRemoteBitmap(PosterBgUrls[styleIndex])
    if (bg != null) {
        canvas.drawBitmap(bg, null, Rect(0, 0, width, height), paint)
    } else {
        // The fallback colors match the layouts' text colors: white under style 0's red text, red
        // under the other styles' lighter text.
        canvas.drawColor(if (styleIndex == 0) android.graphics.Color.WHITE else android.graphics.Color.rgb(196, 0, 0))
    }
    if (styleIndex == 2) drawHorizontalPoster(canvas, paint, customer, qrBitmap)
    else drawVerticalPoster(canvas, paint, customer, qrBitmap, styleIndex)
    // Only the background is recycled here; the returned poster belongs to the caller.
    bg?.recycle()
    return bitmap
}

/**
 * Normalized route arguments. Zero and "" mean the value was absent.
 */
private data class BidsRouteState(
    val bookId: Long,
    val customer: Map<String, Any?>,
    val href: String,
    val token: String
)

/**
 * Fixed pixel layout for the 1280-wide canvas. Text starts at x 430 with a width of 810, so it
 * ends by x 1240.
 */
private fun drawVerticalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap,
    styleIndex: Int
) {
    val textColor = if (styleIndex == 0) android.graphics.Color.rgb(196, 0, 0) else android.graphics.Color.BLACK
    val nameColor = if (styleIndex == 0) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    val tipColor = if (styleIndex == 0) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    val brands = customer.brandLines(false)
    val remarks = customer.remarkLines(false)
    /**
     * Only style 0 adds the buy type to the price line.
     */
    canvas.drawSingleLineText(customer.customerPriceText(styleIndex == 0), 430f, 620f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 430f, 710f, 810f, 38f, textColor, paint)
    /**
     * One brand line sits at baseline 815, midway between the two-line baselines 790 and 840.
     */
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 430f, 815f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, paint)
    }
    /**
     * Style 0 expands custom age ranges and licence dates; style 1 prints the raw age value.
     */
    canvas.drawSingleLineText(
        if (styleIndex == 0) customer.customerAgeTextStyle0() else customer.customerAgeTextStyle1(),
        430f, 916f, 810f, 38f, textColor, paint
    )
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 430f, 995f, 810f, 38f, textColor, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 430f, 1045f, 810f, 38f, textColor, paint)
    /**
     * One remark line sits at 1135, midway between 1110 and 1160.
     */
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 430f, 1135f, 810f, 38f, textColor, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, paint)
    }
    /**
     * The background radius of 77 and image radius of 72 leave a light ring 5px wide around the
     * portrait.
     */
    drawAvatar(canvas, paint, 315f, 1319f, 77f, 72f)
    /**
     * The nickname is the only bold text on this layout.
     */
    canvas.drawSingleLineText(userService.user.nickname, 416f, 1301f, 800f, 50f, nameColor, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 416f, 1357f, 600f, 36f, tipColor, paint)
    canvas.drawSingleLineText("有合适的车请识别二维码", 416f, 1407f, 620f, 36f, tipColor, paint)
    /**
     * Outer square 226, white square 222 (a 2px grey border), code 202. The code sits 12px inside
     * the outer edge, which leaves a 10px white margin.
     */
    drawQrBlock(canvas, paint, qrBitmap, 831f, 1215f, 226f, 222f, 202f)
}

/**
 * Landscape layout for style 2: every line is white 24px text, and there is no age line.
 */
private fun drawHorizontalPoster(
    canvas: Canvas,
    paint: Paint,
    customer: Map<String, Any?>,
    qrBitmap: Bitmap
) {
    // With true, any brand text of 20 or more characters always yields two lines.
    val brands = customer.brandLines(true)
    val remarks = customer.remarkLines(true)
    canvas.drawSingleLineText(customer.customerPriceText(false), 420f, 232f, 832f, 24f, android.graphics.Color.WHITE, paint)
    canvas.drawSingleLineText(customer.customerCarTypesText(), 420f, 300f, 832f, 24f, android.graphics.Color.WHITE, paint)
    if (brands.size == 1) {
        canvas.drawSingleLineText(brands[0], 420f, 368f, 832f, 24f, android.graphics.Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(brands.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, android.graphics.Color.WHITE, paint)
        canvas.drawSingleLineText(brands.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, android.graphics.Color.WHITE, paint)
    }
    canvas.drawSingleLineText("外观：" + customer.customerOutColorText(), 420f, 421f, 832f, 24f, android.graphics.Color.WHITE, paint)
    canvas.drawSingleLineText("内饰：" + customer.customerInnerColorText(), 420f, 451f, 832f, 24f, android.graphics.Color.WHITE, paint)
    if (remarks.size == 1) {
        canvas.drawSingleLineText(remarks[0], 420f, 505f, 832f, 24f, android.graphics.Color.WHITE, paint)
    } else {
        canvas.drawSingleLineText(remarks.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, android.graphics.Color.WHITE, paint)
        canvas.drawSingleLineText(remarks.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, android.graphics.Color.WHITE, paint)
    }
    // Avatar radii 57 and 52 give the same 5px ring as the vertical layout.
    drawAvatar(canvas, paint, 985f, 224f, 57f, 52f)
    canvas.drawSingleLineText(userService.user.nickname, 942f, 321f, 250f, 30f, android.graphics.Color.WHITE, paint, true)
    canvas.drawSingleLineText("期待与您合作共赢", 912f, 352f, 320f, 20f, android.graphics.Color.WHITE, paint)
    // Squares 146, 142 and 122: a 2px grey border and a 10px white margin around the code.
    drawQrBlock(canvas, paint, qrBitmap, 911f, 380f, 146f, 142f, 122f)
}

/**
 * Draws a light disc, then the user's portrait clipped to a circle. It downloads the portrait on
 * every call and leaves the paint color changed; later drawing calls set their own color.
 */
private fun drawAvatar(
    canvas: Canvas,
    paint: Paint,
    centerX: Float,
    centerY: Float,
    bgRadius: Float,
    imgRadius: Float
) {
    paint.color = android.graphics.Color.rgb(240, 240, 240)
    canvas.drawCircle(centerX, centerY, bgRadius, paint)
    // A blocking download on the calling thread. Any failure yields null.
    val avatar = loadRemoteBitmap(userService.user.portraitUrl)
    if (avatar == null) {
        // Grey placeholder when the portrait can't be loaded
        paint.color = android.graphics.Color.rgb(220, 220, 220)
        canvas.drawCircle(centerX, centerY, imgRadius, paint)
        return
    }
    canvas.drawCircleBitmap(
        avatar,
        RectF(centerX - imgRadius, centerY - imgRadius, centerX + imgRadius, centerY + imgRadius),
        paint
    )
    // The portrait is recycled right after use, because each poster downloads it again.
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
    // Paint is shared, so its color is set before every shape.
    paint.color = android.graphics.Color.rgb(196, 196, 196)
    canvas.drawRect(x, y, x + outer, y + outer, paint)
    // Centers the white square inside the grey one. Example: (226 - 222) / 2 = 2.
    val innerOffset = (outer - inner) / 2f
    paint.color = android.graphics.Color.WHITE
    val innerLeft = x + innerOffset
    val innerTop = y + innerOffset
    canvas.drawRect(innerLeft, innerTop, innerLeft + inner, innerTop + inner, paint)
    // The code is centered against the outer square, not the white one. Example: (226 - 202) / 2 =
    // 12.
    val codeOffset = (outer - code) / 2f
    val codeLeft = x + codeOffset
    val codeTop = y + codeOffset
    // The code bitmap is scaled into the square, for example the 260px server QR shrinks to 202px.
    canvas.drawBitmap(qrBitmap, null, RectF(codeLeft, codeTop, codeLeft + code, codeTop + code), paint)
}

/**
 * Draws one line at the given baseline, cut with an ellipsis to the width.
 */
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
    // Blank text, including the "" from getOrElse, prints the fixed "unlimited" placeholder
    // instead of nothing.
    drawText(paint.ellipsize(text.ifBlank { "不限" }, width), x, baselineY, paint)
    // Bold is reset so the shared paint does not carry it into later text.
    paint.isFakeBoldText = false
}

// Shortens the text with a trailing ellipsis until it fits the given width
private fun Paint.ellipsize(text: String, width: Float): String {
    // Text that already fits is returned without any trimming.
    if (measureText(text) <= width) {
        return text
    }
    var length = text.length
    // Drops one character per try and measures again with the ellipsis, so a long string costs one
    // measure per removed character.
    while (length > 0) {
        if (measureText(text.substring(0, length) + "…") <= width) {
            break
        }
        length--
    }
    // When even one character plus the ellipsis is too wide, only the ellipsis is drawn.
    if (length <= 0) {
        return "…"
    }
    return text.substring(0, length) + "…"
}

/**
 * save and restoreToCount keep the oval clip from affecting later drawing on the canvas.
 */
private fun Canvas.drawCircleBitmap(bitmap: Bitmap, rect: RectF, paint: Paint) {
    val saveCount = save()
    val path = Path()
    path.addOval(rect, Path.Direction.CW)
    clipPath(path)
    drawBitmap(bitmap, null, rect, paint)
    restoreToCount(saveCount)
}

/**
 * Returns the text after the first "token=" anywhere in the link, up to the next "&", URL-decoded
 * as UTF-8. It returns "" when the link is blank or has no such text.
 */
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
    // If decoding throws, the raw undecoded text is returned instead.
    return runCatching { URLDecoder.decode(token, Charsets.UTF_8.name()) }.getOrDefault(token)
}

/**
 * The server data may be the image string itself, or a map holding it under "data" or else "url".
 */
private fun extractQrcodeUrl(value: Any?): String {
    if (value is String) {
        return value.trim()
    }
    val map = value.asMap() ?: emptyMap()
    return map["data"].asString().trim().ifBlank { map["url"].asString().trim() }
}

// Accepts a local file path, an http(s) URL, a data URI or plain Base64
private fun decodeCodeImage(rawValue: String): Bitmap? {
    // Returns null for blank input, or for anything that cannot be decoded into a bitmap.
    var value = rawValue.trim()
    if (value.isBlank()) {
        return null
    }
    // A leading slash is taken as an absolute local file path.
    if (value.startsWith("/")) {
        return BitmapFactory.decodeFile(value)
    }
    // The "http" prefix covers both http and https.
    if (value.startsWith("http")) {
        return loadRemoteBitmap(value)
    }
    // For a data URI, only the part after the first comma is kept. A URI without a comma becomes
    // blank and returns null.
    if (value.startsWith("data:image")) {
        value = value.substringAfter(",", "")
    }
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        // Whitespace and line breaks are removed before decoding. Bad Base64 throws and becomes
        // null, and bytes that are not an image decode to null.
        val bytes = Base64.decode(Regex("\\s+").replace(value, ""), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/**
 * Blocking download with 8-second connect and read timeouts. Every error becomes null, so callers
 * simply draw a fallback.
 */
private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    if (value.isBlank()) {
        return null
    }
    return runCatching {
        val connection = URL(value).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect is not followed.
        connection.instanceFollowRedirects = true
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}

// Route arguments may be nested under "params" or "data", and the customer under several keys
private fun Map<String, Any?>.toBidsRouteState(): BidsRouteState {
    // Arguments nested under "params" win over "data", which wins over the top level. asMap also
    // parses JSON-object strings, so either key may hold JSON text.
    val source = this["params"].asMap() ?: this["data"].asMap() ?: this
    // Customer lookup order: "customer", "item", "row". The source map itself counts as the
    // customer when it has a positive id or customerId, or a "carBrands" key.
    val customer = source["customer"].asMap()
        ?: source["item"].asMap()
        ?: source["row"].asMap()
        ?: (if (source.customerId() <= 0L && !source.containsKey("carBrands")) null else source)
        ?: emptyMap()
    // A missing or non-positive nested bookId falls back to the top-level map.
    val bookId = source["bookId"].asLong().takeIf { it > 0L } ?: this["bookId"].asLong()
    // Link and token come from the source first, then from the customer map.
    val href = source["href"].asString().trim().ifBlank { customer["href"].asString().trim() }
    val token = source["token"].asString().trim().ifBlank { customer["token"].asString().trim() }
    return BidsRouteState(bookId, customer, href, token)
}

/**
 * A non-positive "id" falls back to "customerId". Both missing gives 0.
 */
private fun Map<String, Any?>.customerId(): Long {
    return this["id"].asLong().takeIf { it > 0L } ?: this["customerId"].asLong()
}

/**
 * Example: start 10, end 20 and buy type X give "10-20 万元 (X购车)" when includeBuyType is true. The
 * buy type "都可以" is left out, and a missing bound gives the placeholder text.
 */
private fun Map<String, Any?>.customerPriceText(includeBuyType: Boolean): String {
    val startPrice = this["startPrice"].asString().trim()
    val endPrice = this["endPrice"].asString().trim()
    var buyTypeText = ""
    if (includeBuyType) {
        val buyType = this["buyType"].asString().trim()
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

/**
 * A list, or a JSON array string, joined with "、". Empty gives the placeholder.
 */
private fun Map<String, Any?>.customerCarTypesText(): String {
    return joinTextList(this["carTypes"], "不限")
}

/**
 * Each brand entry becomes "brand series"; entries left blank are dropped, and the rest are joined
 * with "、".
 */
private fun Map<String, Any?>.customerBrandText(): String {
    return this["carBrands"].asValueList().mapNotNull { item ->
        val brand = item.asMap() ?: emptyMap()
        (brand["brand"].asString().trim() + " " + brand["series"].asString().trim())
            .trim()
            .takeIf { it.isNotBlank() }
    }.joinToString("、").ifBlank { "不限" }
}

/**
 * Preset age values are printed as they are. Only the two custom modes are expanded from their
 * start and end fields.
 */
private fun Map<String, Any?>.customerAgeTextStyle0(): String {
    val carAge = get("carAge").asString().trim()
    if (carAge.isBlank()) return "不限车龄"
    if (carAge == "自定义车龄范围") {
        val start = get("startAge").asString().trim()
        val end = get("endAge").asString().trim()
        return if (start.isNotBlank() && end.isNotBlank()) "$start-$end 年" else "不限车龄"
    }
    if (carAge == "自定义上牌日期") {
        val start = get("startLicenceDate").asString().trim().ifBlank { "不限" }
        val end = get("endLicenceDate").asString().trim().ifBlank { "不限" }
        // Example: "2020-05" becomes "2020年05月", while a missing date keeps the placeholder
        // unchanged.
        return "${start.formatYearMonthOrSelf()} - ${end.formatYearMonthOrSelf()}"
    }
    return carAge
}

/**
 * Style 1 prints the stored age value, or the default text when it is blank.
 */
private fun Map<String, Any?>.customerAgeTextStyle1(): String {
    return get("carAge").asString().trim().ifBlank { "不限车龄" }
}

private fun Map<String, Any?>.customerOutColorText(): String {
    return joinTextList(get("outColors"), "不限")
}

private fun Map<String, Any?>.customerInnerColorText(): String {
    return joinTextList(get("innerColors"), "不限")
}

/**
 * The "无" fallback is the value that remarkLines checks for.
 */
private fun Map<String, Any?>.customerRemarkText(): String {
    return get("remarks").asString().trim().ifBlank { "无" }
}

/**
 * Text under 20 characters is one line. Longer text splits after character 20: 25 characters give
 * 20 plus 5. At exactly 20 the rest is empty, so vertical gets one line and horizontal gets the
 * first line plus an empty one.
 */
private fun Map<String, Any?>.brandLines(isHorizontal: Boolean): List<String> {
    val text = customerBrandText()
    if (text.length < 20) return listOf(text)
    val first = text.take(20)
    val rest = text.drop(20)
    return if (isHorizontal || rest.isNotBlank()) listOf(first, rest) else listOf(first)
}

// At most two lines; anything beyond the second line is cut off with an ellipsis.
private fun Map<String, Any?>.remarkLines(isHorizontal: Boolean): List<String> {
    val text = customerRemarkText()
    // The "none" placeholder always stays on one line.
    if (text == "无") return listOf(text)
    // Vertical example: 20 characters give 16 plus 4, 31 give 16 plus 15, and 40 give 16 plus
    // characters 16 to 30 followed by an ellipsis. Horizontal uses 17 and 33.
    val start = if (isHorizontal) 17 else 16
    val end = if (isHorizontal) 33 else 31
    if (text.length < start) return listOf(text)
    if (text.length < end + 1) return listOf(text.take(start), text.drop(start))
    val third = text.substring(start, end) + "…"
    return listOf(text.take(start), third)
}

/**
 * Replaces every "-" with 年 and appends 月. Blank text and the placeholder are returned as they
 * are.
 */
private fun String.formatYearMonthOrSelf(): String {
    return if (this == "不限" || trim().isBlank()) this else "${replace("-", "年")}月"
}

/**
 * Items are turned into strings, and anything that is not a string, number or boolean becomes
 * blank and is dropped.
 */
private fun joinTextList(value: Any?, emptyText: String): String {
    val items = value.asValueList()
        .mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
    val result = items.joinToString("、")
    return result.ifBlank { emptyText }
}

/**
 * Reads "code", else "status", else 0. For example, {"status":"200"} gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * A missing or blank "msg" gives the default text.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

/**
 * Multiplies a design-size value by the scale and returns it in Dp.
 */
private fun designDp(value: Float, scale: Float): Dp = (value * scale).dp

/**
 * Maps are copied with their keys turned into strings and their values kept as they are. A string
 * is parsed as a JSON object, and invalid JSON gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMapValue()
        is String -> try {
            JSONObject(this).toMapValue()
        } catch (_: Throwable) {
            null
        }

        else -> null
    }
}

/**
 * Lists are returned as they are. A string is parsed as a JSON array, and anything unparseable
 * gives an empty list.
 */
private fun Any?.asValueList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> try {
            JSONArray(this).toListValue()
        } catch (_: Throwable) {
            emptyList<Any?>()
        }

        else -> emptyList()
    }
}

/**
 * Numbers use toString, so a Double 12.0 gives "12.0". Maps, lists and other types give the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. The string "12.5" fails toLongOrNull and gives the
 * default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, narrowed to Int.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * A LinkedHashMap keeps the order in which keys() returns them, and nested values are converted
 * recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Walks the array by index. Nested arrays and objects become Kotlin lists and maps.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(normalizeJsonValue(opt(index)))
    }
    return result
}

/**
 * Maps JSONObject.NULL to null, so callers only need to check for Kotlin null.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}
