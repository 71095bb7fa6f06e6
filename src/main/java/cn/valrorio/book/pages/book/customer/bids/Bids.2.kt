package cn.valrorio.book.pages.book.customer.bids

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
import androidx.compose.runtime.Composable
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
