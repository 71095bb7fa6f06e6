/*
 * Shows a market invitation screen: it resolves a shop from the navigation params or the shop
 * service, fetches an invitation QR code for it, and lays out a preview poster, a list of joining
 * steps and a bottom bar with save and share buttons. The QR bitmap comes from the server's qrcode
 * endpoint and is generated locally when that yields nothing. The shop, the bitmap and the loading
 * and processing flags are held in Compose state. Save and share both redraw the poster off the
 * main thread as a 600x900 PNG in the cache directory, then hand its path to the album or share
 * service. processingState lets only one of those exports run at a time.
 */
package cn.valrorio.shop.pages.shop.manage.markets.code

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.qrCodeService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * CODE_SIZE is the pixel width and height requested for the QR code, both from the server and from
 * the local generator.
 */
private const val CODE_SIZE = 260
/**
 * The poster is 600x900 px, the same 2:3 ratio as the 295x442.5 dp preview, so preview offsets
 * scale by 600/295 ≈ 2.034 into poster pixels; for example the QR frame at 85 dp, 188 dp and 123
 * dp wide becomes 173, 383 and 250 px wide.
 */
private const val POSTER_HEIGHT = 900
private const val POSTER_WIDTH = 600

/**
 * MarketCodeRed colours the spinner and the share button; the same ARGB value fills the poster
 * when its background drawable cannot be decoded.
 */
private val MarketCodeRed = Color(0xFFC40000)
private val MarketCodeOrange = Color(0xFFF68B00)

@Composable
fun ShopManageMarketsCodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageMarketsCodePage") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // shopState is written only by the loading effect and read by the preview and exportPoster;
    // qrBitmapState stays null until a code is loaded, which both action handlers treat as not
    // ready.
    val shopState = remember { mutableStateOf<Shop?>(null) }
    val qrBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // processingState is true while a save or share runs; it blocks re-entry in the handlers and
    // disables both bottom buttons.
    val processingState = remember { mutableStateOf(false) }

    // Keyed on params, so a new params map restarts loading and clears the previous QR bitmap
    // before the shop is resolved again.
    LaunchedEffect(params) {
        loadingState.value = true
        qrBitmapState.value = null
        val initialShop = params["shop"] as? Shop
        // A numeric or numeric-string storeId param wins; otherwise the id of the passed Shop is
        // used, and 0 when neither exists.
        val storeId = params["storeId"].asLong(initialShop?.storeId?.toLong() ?: 0L)
        // A Shop object in params is used as is; only without one is the service queried, by id
        // when storeId is positive, else for the current shop.
        val shop = initialShop ?: if (storeId > 0) shopService.getShop(storeId) else shopService.getCurrentShop()
        shopState.value = shop
        // A missing shop or a non-positive storeId ends loading here with the QR left null, so the
        // preview frame stays empty and both actions keep showing the not-ready toast.
        if (shop == null || shop.storeId <= 0) {
            Uni.showFailToast("店铺信息异常")
            loadingState.value = false
            return@LaunchedEffect
        }
        // The behaviour log is wrapped so that a failing report does not stop the QR load.
        runCatching {
            systemService.reportBehaviorLog("查看", "市场邀请二维码")
        }
        delay(500)
        // loadMarketQrBitmap switches to Dispatchers.IO itself, so this call suspends without
        // blocking the UI thread.
        val bitmap = loadMarketQrBitmap(shop, logger)
        qrBitmapState.value = bitmap
        if (bitmap == null) {
            Uni.showFailToast("获取二维码失败")
        }
        loadingState.value = false
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    val pageBg = colorResource(id = R.color.color_F0F0F0)
    val cardBg = colorResource(id = R.color.color_FFFFFF)
    val bottomBorder = colorResource(id = R.color.color_DCDCDC)

    // Returns an empty string when the shop or the QR is missing or when export throws; callers
    // read a blank path as failure.
    fun exportPoster(): String {
        val shop = shopState.value ?: return ""
        val bitmap = qrBitmapState.value ?: return ""
        return exportMarketPosterToFile(context, shop, bitmap, logger)
    }

    fun onSaveClick() {
        // Clicks arrive on the main thread, so checking and setting processingState here keeps a
        // second tap from starting a parallel export.
        if (processingState.value) return
        if (qrBitmapState.value == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }

        processingState.value = true
        Uni.showLoading("正在保存...")
        scope.launch {
            try {
                // exportPoster draws the poster and may fetch two images over blocking HTTP, so it
                // must run on the IO dispatcher.
                val path = withContext(Dispatchers.IO) {
                    exportPoster()
                }
                if (path.isBlank()) {
                    Uni.showFailToast("保存失败")
                } else {
                    Uni.saveImageToPhotosAlbum(path,
                        { Uni.showSuccessToast("保存成功") },
                        { Uni.showFailToast("保存失败") }
                    )
                }
            } finally {
                // Runs even if export or album saving throws, so the loading overlay and the
                // processing flag are always cleared.
                Uni.hideLoading()
                processingState.value = false
            }
        }
    }

    // scene defaults to 0 and is passed as MessageConfig.shareType; the bottom bar calls this
    // without an argument.
    fun onShareClick(scene: Int = 0) {
        if (processingState.value) return
        if (qrBitmapState.value == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }

        processingState.value = true
        Uni.showLoading("请稍候...")
        scope.launch {
            try {
                val path = withContext(Dispatchers.IO) {
                    exportPoster()
                }
                if (path.isBlank()) {
                    Uni.showFailToast("分享失败")
                } else {
                    // shareImage returns a boolean; only false produces a failure toast, and
                    // success shows nothing extra.
                    val ok = weChatService.shareImage(
                        path,
                        MessageConfig(title = "账本邀请码", shareType = scene)
                    )
                    if (!ok) {
                        Uni.showFailToast("分享失败")
                    }
                }
            } finally {
                Uni.hideLoading()
                processingState.value = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        NavBar(
            title = "市场店铺邀请二维码",
            titleColor = pageBg,
            onBackClick = onBack
        )

        // weight(1f) gives this Box the height left under the NavBar; the action bar overlays its
        // bottom, so the scroll column's 120 dp bottom padding plus the 100 dp spacer let the
        // steps scroll clear of the bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = 15.dp, bottom = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                MarketInvitePoster(
                    shop = shopState.value,
                    codeBitmap = qrBitmapState.value,
                    loading = loadingState.value
                )

                MarketAddSteps()

                Spacer(modifier = Modifier.height(100.dp))
            }

            MarketBottomActionBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !processingState.value,
                cardBg = cardBg,
                borderColor = bottomBorder,
                onSaveClick = { onSaveClick() },
                onShareClick = { onShareClick() }
            )
        }
    }
}

@Composable
private fun MarketInvitePoster(
    shop: Shop?,
    codeBitmap: Bitmap?,
    loading: Boolean
) {
    // The user's portrait and nickname are read from userService here, and separately again by
    // buildMarketPosterBitmap when exporting.
    val userInfo = userService.getUser()
    Box(
        modifier = Modifier
            .width(295.dp)
            .height(442.5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.shop_code_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Positions are absolute offsets inside the 295x442.5 dp box; buildMarketPosterBitmap
        // repeats this layout at about twice the scale, so moving an element means changing both
        // places.
        Row(
            modifier = Modifier
                .offset(24.5.dp, 24.5.dp)
                .width(245.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosterAvatar(
                url = userInfo.portraitUrl,
                round = true,
                size = 37.5f
            )
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = userInfo.nickname.ifBlank { "车商记用户" },
                    color = Color.White,
                    fontSize = 16.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "邀您加入市场",
                    color = Color.White,
                    fontSize = 11.sp,
                    lineHeight = 11.sp
                )
            }
        }

        // A white 123 dp square; the 108 dp code image inside leaves 7.5 dp of white on each side.
        Box(
            modifier = Modifier
                .offset(85.dp, 188.dp)
                .size(123.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // There is no else branch: once loading ends without a bitmap, the white frame is left
            // empty.
            when {
                codeBitmap != null -> {
                    Image(
                        bitmap = codeBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(108.dp),
                        contentScale = ContentScale.FillBounds
                    )
                }
                loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MarketCodeRed,
                        strokeWidth = 2.dp
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .offset(69.dp, 331.dp)
                .width(168.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosterAvatar(
                url = shop?.storePortrait.orEmpty(),
                round = false,
                size = 37f
            )
            Column(
                modifier = Modifier
                    .padding(start = 7.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // Names longer than seven characters split across two lines, each still ellipsized
                // to one line.
                val shopLines = shopDisplayLines(shop?.storeName.orEmpty())
                Text(
                    text = shopLines.first,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (shopLines.second.isNotBlank()) {
                    Text(
                        text = shopLines.second,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun PosterAvatar(
    url: String,
    round: Boolean,
    size: Float
) {
    // round gives a circle, used for the user; otherwise a 5 dp rounded square, used for the shop.
    val shape = if (round) CircleShape else RoundedCornerShape(5.dp)
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(shape)
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // A blank url leaves only the grey backing shape, which the poster export mirrors with its
        // own grey shape.
        if (url.isBlank()) return@Box
        // The image is 3.5 dp smaller and centred, leaving a thin grey ring; for example size 37.5
        // gives a 34 dp image with a 1.75 dp ring, and the coercion keeps very small sizes at
        // least 1 dp.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size((size - 3.5f).coerceAtLeast(1f).dp)
                .clip(shape),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun MarketAddSteps() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // All text sizes in the steps go through displayService.getFontSize rather than fixed sp
        // values.
        Text(
            text = "*添加店铺步骤*",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(24f).sp
        )
        StepBlock(
            title = "第1步：",
            content = "点击下方“发送给市场商家”把市场二维码发送给市场里的商家或联盟店铺；"
        )
        StepBlock(
            title = "第2步：",
            content = "商家用“车商记”首页右上角的“扫一扫”扫市场二维码并选择店铺“立即申请加入”即可；（如果商家老板是车商记新用户，微信扫市场二维码即可下载安装“车商记”APP）；"
        )
        StepBlock(
            title = "第3步：",
            content = "市场管理员回到该页面点击“同意加入”即可完成。"
        )
    }
}

@Composable
private fun StepBlock(title: String, content: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )
        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            color = colorResource(id = R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(20f).sp
        )
    }
}

@Composable
private fun MarketBottomActionBar(
    modifier: Modifier,
    enabled: Boolean,
    cardBg: Color,
    borderColor: Color,
    onSaveClick: () -> Unit,
    onShareClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        // A half-dp line in borderColor separates the bar from the scrolling content above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(borderColor)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both buttons take equal width through weight(1f) and share the same enabled flag.
            BottomButton(
                text = "保存到相册",
                enabled = enabled,
                color = MarketCodeOrange,
                onClick = onSaveClick,
                modifier = Modifier.weight(1f)
            )
            BottomButton(
                text = "发送给成员",
                enabled = enabled,
                color = MarketCodeRed,
                onClick = onShareClick,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun BottomButton(
    text: String,
    enabled: Boolean,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // A disabled button turns grey and its clickable is switched off too, so taps during
    // processing are ignored.
    val bg = if (enabled) color else colorResource(id = R.color.color_A9A9A9)
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

// Asks the server for the code image first and generates it locally when that yields nothing.
private suspend fun loadMarketQrBitmap(shop: Shop, logger: Logger): Bitmap? = withContext(Dispatchers.IO) {
    // The server path and the local path encode the same URL, so both produce the same link.
    val qrUrl = buildMarketInviteUrl(shop)
    val remoteBitmap = runCatching {
        // The request sends the URL as text, the shop portrait as logo and CODE_SIZE as size; the
        // reply's data field is decoded by decodeCodeImage.
        val response = httpManager.post<Map<String, Any?>>(
            "other/make/qrcode",
            mapOf(
                "text" to qrUrl,
                "logo" to shop.storePortrait,
                "size" to CODE_SIZE
            )
        )
        // responseCode reads code, then status; any value other than 200, including a missing or
        // unparsable one that becomes 0, falls through to local generation.
        if (responseCode(response) != 200) return@runCatching null
        decodeCodeImage(response["data"].asString())
    }.onFailure {
        // Exceptions, including network errors and the IllegalArgumentException Base64.decode
        // throws for malformed input, are logged and turned into null here.
        logger.error("[MarketCode] make qrcode error", it.message ?: "")
    }.getOrNull()

    if (remoteBitmap != null) return@withContext remoteBitmap

    runCatching {
        // generateQrCode yields a nullable file path, which is decoded from disk; a decode miss
        // also gives null, and the caller then shows the failure toast.
        qrCodeService.generateQrCode(qrUrl, CODE_SIZE, CODE_SIZE)?.let(BitmapFactory::decodeFile)
    }.onFailure {
        logger.error("[MarketCode] local qrcode error", it.message ?: "")
    }.getOrNull()
}

private fun buildMarketInviteUrl(shop: Shop): String {
    // The data parameter joins the runtime user id and the store id; for example user 42 and store
    // 7 give "Market-42-7".
    val shareQuery = "Market-${userService.getRuntimeUserId()}-${shop.storeId}"
    return "https://www.market-invite.example/h5/index.html?channelID=18&data=$shareQuery"
}

// Accepts a local file path, a remote URL or base64 data (optionally as a data URI).
private fun decodeCodeImage(rawValue: String): Bitmap? {
    val source = rawValue.trim()
    if (source.isBlank()) return null
    return when {
        // An absolute path is read from disk, an http(s) value is downloaded with loadRemoteBitmap
        // on the caller's thread, and anything else is treated as Base64.
        source.startsWith("/") -> BitmapFactory.decodeFile(source)
        source.startsWith("http") -> loadRemoteBitmap(source)
        else -> {
            // For a data URI only the text after the first comma is the payload; without a comma
            // substringAfter returns "", and the method returns null.
            val raw = if (source.startsWith("data:image")) {
                source.substringAfter(",", "")
            } else {
                source
            }
            if (raw.isBlank()) {
                null
            } else {
                val bytes = Base64.decode(raw, Base64.DEFAULT)
                // decodeByteArray returns null when the bytes are not in an image format
                // BitmapFactory can read.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
    }
}

private fun exportMarketPosterToFile(
    context: Context,
    shop: Shop,
    qrBitmap: Bitmap,
    logger: Logger
): String {
    return try {
        val poster = buildMarketPosterBitmap(context, shop, qrBitmap)
        // mkdirs runs on every export and does nothing when the folder already exists.
        val saveDir = File(context.cacheDir, "market_invite").apply { mkdirs() }
        // The millisecond timestamp gives each export its own file; nothing here removes earlier
        // ones.
        val saveFile = File(saveDir, "market_invite_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value 100 has no effect on the output.
        FileOutputStream(saveFile).use { out ->
            poster.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        saveFile.absolutePath
    } catch (e: Exception) {
        // Any failure in drawing or writing is logged and returns "", the blank path that callers
        // treat as failure.
        logger.error("[MarketCode] export poster error", e.message ?: "")
        ""
    }
}

private fun buildMarketPosterBitmap(
    context: Context,
    shop: Shop,
    qrBitmap: Bitmap
): Bitmap {
    val width = POSTER_WIDTH
    val height = POSTER_HEIGHT
    // Drawing uses fixed pixel units on a 600x900 ARGB bitmap, independent of screen density.
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // The background drawable is stretched over the full poster; decodeResource returns null when
    // it cannot decode, and then a solid red fill is used.
    val bgBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.shop_code_bg)
    if (bgBitmap != null) {
        canvas.drawBitmap(bgBitmap, null, Rect(0, 0, width, height), paint)
    } else {
        canvas.drawColor(0xFFC40000.toInt())
    }

    paint.color = 0xFFF0F0F0.toInt()
    // The grey disc centred at 88,88 with radius 38 spans 50..126; the avatar then fills 53..123,
    // leaving a 3 px ring like the preview's inset.
    canvas.drawCircle(88f, 88f, 38f, paint)
    // loadRemoteBitmap blocks on the network for up to its timeouts, which is why export runs on
    // Dispatchers.IO; a failed load leaves just the grey disc.
    loadRemoteBitmap(userService.getUser().portraitUrl)?.let { avatar ->
        drawCircleBitmap(canvas, avatar, RectF(53f, 53f, 123f, 123f), paint)
    }

    paint.color = android.graphics.Color.WHITE
    paint.textSize = 32f
    paint.isFakeBoldText = false
    // The nickname is cut to 390 px wide at baseline 82, with the same blank-name fallback as the
    // preview.
    drawEllipsizedText(canvas, userService.getUser().nickname.ifBlank { "车商记用户" }, 150f, 82f, 390f, paint)
    paint.textSize = 22f
    canvas.drawText("邀您加入市场", 150f, 108f, paint)

    paint.color = android.graphics.Color.WHITE
    // The white square 173..423 is the QR frame; the code is scaled into 188..408, a 220 px square
    // with a 15 px margin, matching the preview's 108 dp image in a 123 dp box.
    canvas.drawRect(173f, 383f, 423f, 633f, paint)
    canvas.drawBitmap(qrBitmap, null, Rect(188, 398, 408, 618), paint)

    paint.color = 0xFFF0F0F0.toInt()
    // The grey rounded square 140..215 backs the shop image, which is inset 4 px to 144..211 with
    // a smaller 8 px radius.
    canvas.drawRoundRect(RectF(140f, 673f, 215f, 748f), 10f, 10f, paint)
    // drawRoundBitmap returns Unit, so the elvis branch runs only when loadRemoteBitmap returns
    // null, drawing one character centred at x 177.5, the middle of the grey square.
    loadRemoteBitmap(shop.storePortrait)?.let { shopAvatar ->
        drawRoundBitmap(canvas, shopAvatar, RectF(144f, 677f, 211f, 744f), 8f, paint)
    } ?: drawPlaceholderText(canvas, shop.storeName.ifBlank { "市场" }, 177.5f, 722f)

    paint.color = android.graphics.Color.WHITE
    paint.textSize = 30f
    paint.isFakeBoldText = true
    // Uses the same seven-character split as the preview, drawn at baselines 710 and 747 and each
    // cut to 250 px.
    val lines = shopDisplayLines(shop.storeName)
    drawEllipsizedText(canvas, lines.first, 230f, 710f, 250f, paint)
    if (lines.second.isNotBlank()) {
        drawEllipsizedText(canvas, lines.second, 230f, 747f, 250f, paint)
    }

    paint.isFakeBoldText = false
    return output
}

private fun drawPlaceholderText(canvas: Canvas, text: String, centerX: Float, baseline: Float) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF969696.toInt()
        textSize = 28f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    // Only the first character of the trimmed text is drawn, with a fixed fallback character when
    // nothing is left after trimming.
    val shortText = text.trim().take(1).ifBlank { "市" }
    canvas.drawText(shortText, centerX, baseline, paint)
}

private fun drawCircleBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, paint: Paint) {
    val path = Path().apply {
        addOval(rect, Path.Direction.CW)
    }
    // save and restoreToCount confine the oval clip to this one drawBitmap, so later drawing on
    // the poster is not clipped.
    val count = canvas.save()
    canvas.clipPath(path)
    // Float edges are truncated to ints for the destination Rect, and the whole source bitmap is
    // scaled into it without keeping its aspect ratio.
    canvas.drawBitmap(
        bitmap,
        null,
        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
        paint
    )
    canvas.restoreToCount(count)
}

private fun drawRoundBitmap(
    canvas: Canvas,
    bitmap: Bitmap,
    rect: RectF,
    radius: Float,
    paint: Paint
) {
    val path = Path().apply {
        addRoundRect(rect, radius, radius, Path.Direction.CW)
    }
    // Uses the same save, clip and restore pattern as drawCircleBitmap, with a rounded-rectangle
    // clip instead of an oval.
    val count = canvas.save()
    canvas.clipPath(path)
    canvas.drawBitmap(
        bitmap,
        null,
        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
        paint
    )
    canvas.restoreToCount(count)
}

private fun loadRemoteBitmap(url: String): Bitmap? {
    val source = url.trim()
    // Only values starting with "http" are fetched, so blank, relative or file values return null
    // without opening a connection.
    if (source.isBlank() || !source.startsWith("http")) return null
    var connection: HttpURLConnection? = null
    return try {
        connection = URL(source).openConnection() as HttpURLConnection
        // The 3 s connect and 3 s read timeouts bound each fetch; during export two fetches run
        // one after another.
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.doInput = true
        // decodeStream returns null for non-image bodies; HTTP error statuses make inputStream
        // throw, which the catch turns into null.
        connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
    } catch (_: Exception) {
        null
    } finally {
        // disconnect runs on every path and is skipped only when the connection was never
        // assigned.
        connection?.disconnect()
    }
}

private fun drawEllipsizedText(
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    paint: Paint
) {
    val source = text.trim()
    if (source.isBlank()) return
    var value = source
    // Characters are dropped one at a time until the text fits maxWidth or one character remains.
    while (paint.measureText(value) > maxWidth && value.length > 1) {
        value = value.dropLast(1)
    }
    // When the text was shortened to more than one character, one more is dropped and "..." is
    // appended; for example, if "ABCDEFGH" first fits as "ABCDE", the drawn text is "ABCD...".
    val suffix = if (value.length < source.length && value.length > 1) "..." else ""
    canvas.drawText(value.dropLast(if (suffix.isBlank()) 0 else 1) + suffix, x, y, paint)
}

private fun shopDisplayLines(name: String): Pair<String, String> {
    val value = name.trim()
    // Names of up to seven characters stay on one line; "ABCDEFGHIJ" becomes "ABCDEFG" and "HIJ",
    // and the second part has no length limit beyond later ellipsizing.
    if (value.length <= 7) return value to ""
    return value.substring(0, 7) to value.substring(7)
}

private fun responseCode(map: Map<String, Any?>): Int {
    // status is consulted only when code is absent or null; a value that is neither a number nor a
    // numeric string becomes 0.
    return (map["code"] ?: map["status"]).asLong().toInt()
}

/**
 * Numbers are truncated toward zero (3.9 gives 3) and strings are trimmed before parsing; anything
 * else, including null and unparsable text, yields default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: default
        else -> default
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // JSONObject.NULL is treated like null, so a JSON null data field becomes the default
        // string rather than the text "null".
        null, JSONObject.NULL -> default
        is String -> this
        else -> this.toString()
    }
}
