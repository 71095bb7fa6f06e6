/*
 * Shows an invitation poster for a bookset with its QR code and lets the user save that poster to
 * the photo album or share it. When params change, the page picks a bookset id from the route or
 * the current bookset, loads the bookset from the local database, then asks the server for a QR
 * code image and generates one locally if that yields nothing. The on-screen poster is laid out in
 * Compose, while save and share redraw the same content onto a fixed-size Canvas bitmap, write it
 * as a PNG in the cache directory and pass its path on. One `saving` flag stops both actions from
 * running at once and greys out both buttons.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.qrCodeService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pixel size of the exported poster; every coordinate in buildPosterBitmap is absolute within this
 * 600 by 936 canvas.
 */
private const val POSTER_WIDTH = 600
private const val POSTER_HEIGHT = 936
/**
 * Width and height of the QR code, both in the server request and for local generation.
 */
private const val CODE_SIZE = 260

/**
 * Owns all page state; the effect fills `bookset` and `qrBitmap`, and the save and share actions
 * read them to export the poster.
 */
@Composable
fun ContactsCodePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetCodePage") }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // A default InviteBooksetInfo stands for "no bookset"; the effect and exportPoster treat any
    // bsId of zero or below that way.
    var bookset by remember { mutableStateOf(InviteBooksetInfo()) }
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Keyed on params so a new route restarts the load; qrBitmap is cleared first so an old code
    // is never shown or exported for a different bookset.
    LaunchedEffect(params) {
        loading = true
        qrBitmap = null
        val routedBsId = routeBsId(params)
        // The routed id is used only when positive; routeBsId returns 0 when the id is missing or
        // unparsable, which falls back to the current bookset.
        val bsId = if (routedBsId > 0) routedBsId else booksetManagerService.currentBsId
        bookset = withContext(Dispatchers.IO) { loadBookset(bsId) }
        // loadBookset returns the default info when no row matches, so the page stops here with
        // loading cleared and never requests a code.
        if (bookset.bsId <= 0) {
            Uni.showToast("账套信息异常")
            loading = false
            return@LaunchedEffect
        }
        // Wrapped in runCatching so a reporting failure cannot abort the load.
        runCatching { systemService.reportBehaviorLog("查看", "账套邀请二维码") }
        qrBitmap = loadInviteQrBitmap(bookset, logger)
        if (qrBitmap == null) {
            Uni.showToast("获取二维码失败")
        }
        loading = false
    }
    DisposableEffect(Unit) { onDispose { } }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val divider = colorResource(R.color.color_DCDCDC)
    val whiteBackground = colorResource(R.color.color_FFFFFF)

    // Returns an empty string when there is no valid bookset, no code yet, or the export throws;
    // both callers test the result with isBlank.
    fun exportPoster(): String {
        val currentBookset = bookset.takeIf { it.bsId > 0 } ?: return ""
        val bitmap = qrBitmap ?: return ""
        return exportPosterToFile(context, currentBookset, bitmap, logger)
    }

    fun saveToAlbum() {
        // `saving` is set before the coroutine starts, so a second tap arriving before it finishes
        // returns here.
        if (saving) return
        if (qrBitmap == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }
        saving = true
        Uni.showLoading("正在保存...")
        // The finally block hides the loading dialog and clears `saving` on every path, including
        // the early return@launch and any exception.
        coroutineScope.launch {
            try {
                val path = withContext(Dispatchers.IO) { exportPoster() }
                if (path.isBlank()) {
                    Uni.showToast("保存失败")
                    return@launch
                }
                // The album is written off the main thread and reports back later, so the result
                // is awaited before it is shown.
                val saved = CompletableDeferred<Boolean>()
                Uni.saveImageToPhotosAlbum(
                    path,
                    success = { saved.complete(true) },
                    fail = { saved.complete(false) }
                )
                // await suspends until either the success or the fail callback completes the
                // deferred.
                Uni.showToast(if (saved.await()) "保存成功" else "保存失败")
            } finally {
                Uni.hideLoading()
                saving = false
            }
        }
    }

    fun shareToFriends() {
        if (saving) return
        if (qrBitmap == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }
        saving = true
        Uni.showLoading("请稍候...")
        coroutineScope.launch {
            try {
                val path = withContext(Dispatchers.IO) { exportPoster() }
                if (path.isNotBlank()) {
                    // Only a false result gets a toast; a successful share shows nothing.
                    val shareSucceeded = weChatService.shareImage(path, MessageConfig("账套邀请码"))
                    if (!shareSucceeded) Uni.showToast("分享失败")
                } else {
                    Uni.showToast("分享失败")
                }
            } finally {
                Uni.hideLoading()
                saving = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(title = "账套邀请二维码", onBackClick = onBack)
        // weight(1f) makes this box fill the space under the nav bar; the action bar is drawn over
        // its bottom, so the 120dp bottom padding and the 100dp spacer keep the steps scrollable
        // above it.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(pageBackground)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = 15.dp, bottom = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                InvitePoster(bookset = bookset, qrBitmap = qrBitmap, loading = loading)
                AddSteps()
                Spacer(modifier = Modifier.height(100.dp))
            }
            BottomActionBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !saving,
                divider = divider,
                cardBg = whiteBackground,
                onSave = { saveToAlbum() },
                onShare = { shareToFriends() }
            )
        }
    }
}

/**
 * Shows the code when present and a spinner only while loading; after a failed load the code frame
 * stays empty.
 */
@Composable
private fun InvitePoster(
    bookset: InviteBooksetInfo,
    qrBitmap: Bitmap?,
    loading: Boolean
) {
    val userInfo = userService.getUser()
    val posterText = Color(0xFFFFEDD4)
    val qrCover = Color.White
    val saveButton = colorResource(R.color.color_save_text)

    // Children are placed by fixed offsets in a 295 by 460 dp box; the exported poster uses its
    // own pixel coordinates, so a layout change here must be repeated in buildPosterBitmap.
    Box(modifier = Modifier.width(295.dp).height(460.dp)) {
        Image(
            painter = painterResource(R.drawable.book_code_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Row(
            modifier = Modifier.offset(x = 25.dp, y = 25.dp).width(245.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosterAvatar(userInfo.portraitUrl)
            Column(
                modifier = Modifier.padding(start = 10.dp).weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank nickname falls back to the same default name the exported poster uses.
                Text(
                    text = userInfo.nickname.takeIf { it.isNotBlank() } ?: "车商记用户",
                    color = posterText,
                    fontSize = 16.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "邀您加入会计账套",
                    modifier = Modifier.offset(y = (-2).dp),
                    color = posterText,
                    fontSize = 11.sp,
                    lineHeight = 13.sp
                )
            }
        }
        // A 123dp square frame around the 108dp code leaves a 7.5dp border on each side.
        Box(
            modifier = Modifier
                .offset(x = 83.dp, y = 176.dp)
                .size(123.dp)
                .background(saveButton),
            contentAlignment = Alignment.Center
        ) {
            if (qrBitmap != null) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(108.dp),
                    contentScale = ContentScale.FillBounds
                )
            } else if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colorResource(R.color.color_C40000),
                    strokeWidth = 2.dp
                )
            }
        }
        // displayName already cuts long names to nine characters; the ellipsis here handles text
        // that is still too wide for 197dp.
        Text(
            text = displayName(bookset),
            modifier = Modifier.align(Alignment.TopCenter).offset(y = 324.dp).width(197.dp),
            color = qrCover,
            fontSize = 13.sp,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun PosterAvatar(url: String) {
    Box(
        modifier = Modifier.size(37.dp).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // With a blank URL the avatar stays a plain white circle.
        if (url.isNotBlank()) {
            ImageThumb(
                src = url,
                imageWidth = 34.dp,
                imageHeight = 34.dp,
                imageBorderRadius = 17.dp,
                objectFit = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun AddSteps() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "*添加成员步骤*",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(24f).sp
        )
        StepBlock(
            title = "第1步：",
            content = "点击下方“发送给成员”把此账套二维码发送给其他成员；"
        )
        StepBlock(
            title = "第2步：",
            content = "(对方如果是新用户微信扫一扫即可下载安装“车商记”)之后用“车商记”首页右上角的扫一扫账套二维码并点“立即申请加入”；"
        )
        StepBlock(
            title = "第3步：",
            content = "创建人或管理员回到此页点“同意加入”即可完成。"
        )
    }
}

@Composable
private fun StepBlock(
    title: String,
    content: String
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )
        Text(
            text = content,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(20f).sp
        )
    }
}

/**
 * Both buttons share one `enabled` flag, so neither can start while the other's export runs.
 */
@Composable
private fun BottomActionBar(
    modifier: Modifier,
    enabled: Boolean,
    divider: Color,
    cardBg: Color,
    onSave: () -> Unit,
    onShare: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth().background(cardBg).navigationBarsPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(divider))
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BottomButton(
                text = "保存到相册",
                background = colorResource(R.color.color_F68B00),
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onSave
            )
            BottomButton(
                text = "发送给成员",
                background = colorResource(R.color.color_C40000),
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onShare
            )
        }
    }
}

@Composable
private fun BottomButton(
    text: String,
    background: Color,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // A disabled button turns grey and its clickable is switched off as well.
    val finalBackground = if (enabled) background else colorResource(R.color.color_A9A9A9)
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(finalBackground)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

// Prefers the current user's copy of the bookset, falling back to any copy with the same id.
private suspend fun loadBookset(bsId: Long): InviteBooksetInfo {
    // Non-positive ids return at once without reading the database.
    if (bsId <= 0) return InviteBooksetInfo()
    val currentUserId = userService.getRuntimeUserId()
    val booksets = dbManager.listBooksetEntities()
    val bookset = booksets
        .firstOrNull { it.bsId == bsId && (currentUserId <= 0 || it.userId == currentUserId) }
        ?: booksets.firstOrNull { it.bsId == bsId }
    // No match gives the default info, whose bsId of zero or below makes the page stop loading.
    return bookset?.toInviteBooksetInfo() ?: InviteBooksetInfo()
}

// Asks the server for the QR code first and generates it locally if that fails.
private suspend fun loadInviteQrBitmap(bookset: InviteBooksetInfo, logger: Logger): Bitmap? {
    // Both the network request and local generation run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        val text = buildInviteUrl(bookset)
        runCatching {
            val response = httpManager.post<Map<String, Any?>>(
                "other/make/qrcode",
                mapOf(
                    "text" to text,
                    "logo" to "",
                    "size" to CODE_SIZE
                )
            )
            // A non-200 code yields null, which, like a thrown error or an image that fails to
            // decode, falls through to local generation below.
            if (responseCode(response) == 200) {
                decodeCodeImage(response["data"].asString())
            } else null
        }.onFailure {
            logger.error("[BooksetCode] make qrcode error", it.message.orEmpty())
        }.getOrNull()
            ?: runCatching {
                // generateQrCode returns a file path that is decoded here; a null from decodeFile
                // also ends the function with null.
                val local = qrCodeService.generateQrCode(text, CODE_SIZE, CODE_SIZE)
                BitmapFactory.decodeFile(local)
            }.onFailure {
                logger.error("[BooksetCode] local qrcode error", it.message.orEmpty())
            }.getOrNull()
    }
}

private fun buildInviteUrl(bookset: InviteBooksetInfo): String {
    // Joins the runtime user id and the bookset id with hyphens; for user 42 and bookset 7 this
    // gives "Bookset-42-7".
    val data = "Bookset-${userService.getRuntimeUserId()}-${bookset.bsId}"
    return "https://www.invite-host.example/h5/index.html?channelID=18&data=$data"
}

// Accepts a local file path, a remote URL, a data URI or plain Base64.
private fun decodeCodeImage(rawValue: String): Bitmap? {
    var value = rawValue.trim()
    if (value.isBlank()) return null
    // Paths and URLs are checked before the Base64 branch so they are never decoded as Base64.
    if (value.startsWith("/")) return BitmapFactory.decodeFile(value)
    if (value.startsWith("http")) return loadRemoteBitmap(value)
    // Keeps only the text after the first comma; "data:image/png;base64,AAA" becomes "AAA", and no
    // comma leaves a blank value that returns null.
    if (value.startsWith("data:image")) value = value.substringAfter(",", "")
    if (value.isBlank()) return null
    // Base64.decode throws on malformed input; the caller's runCatching turns that into a fallback
    // to local generation.
    val bytes = Base64.decode(value, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

private fun exportPosterToFile(
    context: Context,
    bookset: InviteBooksetInfo,
    qrBitmap: Bitmap,
    logger: Logger
): String {
    return try {
        val bitmap = buildPosterBitmap(context, bookset, qrBitmap)
        // Each export writes a new file with a timestamped name in this cache folder.
        val dir = File(context.cacheDir, "bookset_invite").apply { mkdirs() }
        val file = File(dir, "bookset_invite_${System.currentTimeMillis()}.png")
        // use closes the stream even if compress throws; PNG is lossless, so the quality value of
        // 100 has no effect.
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        file.absolutePath
    } catch (e: Exception) {
        logger.error("[BooksetCode] export poster error", e.message.orEmpty())
        ""
    }
}

private fun buildPosterBitmap(
    context: Context,
    bookset: InviteBooksetInfo,
    qrBitmap: Bitmap
): Bitmap {
    val width = POSTER_WIDTH
    val height = POSTER_HEIGHT
    // ARGB_8888 gives 4 bytes per pixel, about 2.2 MB for 600 by 936.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The background is stretched over the whole canvas; if the resource cannot be decoded, a
    // solid red fill is used.
    val bg = BitmapFactory.decodeResource(context.resources, R.drawable.book_code_bg)
    if (bg != null) {
        canvas.drawBitmap(bg, null, Rect(0, 0, width, height), paint)
    } else {
        canvas.drawRGB(196, 0, 0)
    }

    paint.color = android.graphics.Color.WHITE
    // A white circle of radius 38 at (88, 88) leaves a 3px ring around the 70px avatar drawn into
    // 53..123.
    canvas.drawCircle(88f, 88f, 38f, paint)
    val userInfo = userService.getUser()
    // Runs a blocking download with 3 second timeouts, which is one reason exportPoster is called
    // on the IO dispatcher; with no avatar image only the white circle remains.
    loadRemoteBitmap(userInfo.portraitUrl)?.let { avatar ->
        drawCircleBitmap(canvas, avatar, RectF(53f, 53f, 123f, 123f), paint)
    }

    paint.color = android.graphics.Color.rgb(255, 237, 212)
    paint.textSize = 32f
    paint.isFakeBoldText = false
    // The nickname starts at x 146 with its baseline at y 82 and is cut to fit 390px.
    drawEllipsizedText(canvas, userInfo.nickname.takeIf { it.isNotBlank() } ?: "车商记用户", 146f, 82f, 390f, paint)
    paint.textSize = 22f
    canvas.drawText("邀您加入会计账套", 146f, 108f, paint)

    paint.color = android.graphics.Color.WHITE
    // A 250px white square spans 168..418 by 357..607; the code is drawn into the 220px square
    // 15px inside it.
    canvas.drawRect(168f, 357f, 418f, 607f, paint)
    canvas.drawBitmap(qrBitmap, null, Rect(183, 372, 403, 592), paint)

    paint.color = android.graphics.Color.WHITE
    paint.textSize = 26f
    paint.isFakeBoldText = false
    // The bookset name is centered in a 400 by 36 px box.
    drawCenteredEllipsizedText(canvas, displayName(bookset), RectF(100f, 658f, 500f, 694f), paint)
    return bitmap
}

private fun drawCircleBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, paint: Paint) {
    val path = Path().apply { addOval(rect, Path.Direction.CW) }
    // Saving and restoring the canvas keeps the oval clip limited to the avatar.
    val checkpoint = canvas.save()
    canvas.clipPath(path)
    // The float rect is truncated to whole pixels for the destination Rect.
    canvas.drawBitmap(bitmap, null, Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()), paint)
    canvas.restoreToCount(checkpoint)
}

private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    // Blank or non-http values return null without touching the network.
    if (value.isBlank() || !value.startsWith("http")) return null
    var connection: HttpURLConnection? = null
    return try {
        connection = (URL(value).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000
            readTimeout = 3000
            doInput = true
        }
        // decodeStream gives null for data that is not an image; timeouts, bad URLs and a failed
        // cast are caught below and also give null.
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    } finally {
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
    val value = text.trim()
    if (value.isBlank()) return
    var shown = value
    // Drops one character at a time until the text fits, but always keeps at least one.
    while (paint.measureText(shown) > maxWidth && shown.length > 1) {
        shown = shown.dropLast(1)
    }
    // If anything was cut, one more character is dropped to make room for the dots; "ABCDEFG" that
    // fits as "ABCDE" is drawn as "ABCD...". A single remaining character gets no dots.
    if (shown.length < value.length && shown.length > 1) {
        shown = shown.dropLast(1) + "..."
    }
    canvas.drawText(shown, x, y, paint)
}

private fun drawCenteredEllipsizedText(
    canvas: Canvas,
    text: String,
    rect: RectF,
    paint: Paint
) {
    val value = text.trim()
    if (value.isBlank()) return
    var shown = value
    while (paint.measureText(shown) > rect.width() && shown.length > 1) {
        shown = shown.dropLast(1)
    }
    if (shown.length < value.length && shown.length > 1) {
        shown = shown.dropLast(1) + "..."
    }
    val textWidth = paint.measureText(shown)
    // ascent is negative, so this places the baseline so the glyphs sit centered vertically; with
    // rect.top 658 and height 36, an ascent of -24 and a descent of 6 give a baseline of 658 + 54
    // / 2 = 685.
    val textY = rect.top + (rect.height() - paint.descent() - paint.ascent()) / 2
    // Starts the text half of the spare width in from the left edge, centering it horizontally.
    canvas.drawText(shown, rect.left + (rect.width() - textWidth) / 2, textY, paint)
}

// Uses the name stored in the bookset's JSON data when present.
private fun BooksetEntity.toInviteBooksetInfo(): InviteBooksetInfo {
    // A blank or invalid jsonData string gives a null map, so the entity's own name is used.
    val map = jsonData.asMap()
    val rawName = map?.get("name")
    // A missing key or a JSON null returns the entity name as the default; a blank JSON name also
    // falls back to it on the next line.
    val jsonName = rawName.asString(name)
    return InviteBooksetInfo(bsId, if (jsonName.isBlank()) name else jsonName)
}

private fun displayName(bookset: InviteBooksetInfo): String {
    val name = bookset.name.trim()
    // Names longer than nine characters keep their first nine plus "..."; "ABCDEFGHIJK" becomes
    // "ABCDEFGHI...", while a name of exactly nine characters is left unchanged.
    return if (name.length > 9) name.take(9) + "..." else name
}

private fun routeBsId(params: Map<String, Any>): Long {
    // bsId may be nested under "data" as a map, a JSONObject or a JSON string; otherwise it is
    // read from the top-level params.
    val data = params["data"].asMap() ?: params
    return data["bsId"].asLong(0L)
}

private fun responseCode(response: Map<String, Any?>): Int {
    // "status" is used only when "code" is absent or null; a value that is not numeric reads as 0,
    // never as 200, while the string "200" reads as 200.
    return (response["code"] ?: response["status"]).asLong().toInt()
}

private fun String.asMap(): Map<String, Any?>? {
    // Blank input and JSON parse errors both return null.
    if (isBlank()) return null
    return runCatching {
        JSONObject(this).toMap()
    }.getOrNull()
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> this.asMap()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL becomes a Kotlin null; nested objects and arrays are kept as their JSON
        // types.
        map[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            else -> value
        }
    }
    return map
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        // Both a Kotlin null and a JSON null give the default; any other non-string value is
        // converted with toString, so a number becomes its text.
        null, JSONObject.NULL -> defaultValue
        is String -> this
        else -> toString()
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
