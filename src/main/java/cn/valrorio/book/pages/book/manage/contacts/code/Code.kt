/*
 * Shows an invite poster for one ledger book, with a QR code a new member can scan to ask to join,
 * and lets the user share that poster through weChatService or save it to the photo album. On
 * entry a LaunchedEffect resolves the book id from the route params and loads the book on the IO
 * dispatcher. It then asks the server for the QR image and falls back to generating it locally.
 * The page keeps bookInfo, qrBitmap, isLoading and isProcessing as Compose state. The on-screen
 * poster reads that state directly, while share and save redraw the same layout onto a 600×936
 * Canvas, write it as a PNG under the cache dir and pass that path on. The canvas coordinates are
 * the poster's dp offsets scaled by about 600/295, so moving an element on screen needs the
 * matching change in buildPosterBitmap.
 */
package cn.valrorio.book.pages.book.manage.contacts.code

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
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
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
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.qrCodeService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pixel side of the square QR image, both when it is requested from the server and when it is
 * generated locally. It is later stretched to 108dp on screen and to a 220px square (183..403) on
 * the exported poster.
 */
private const val CODE_SIZE = 260

/**
 * Together with POSTER_HEIGHT this is about 2.03 times the 295×460dp on-screen poster (600/295 ≈
 * 936/460 ≈ 2.03). Every pixel coordinate in buildPosterBitmap follows that scale.
 */
private const val POSTER_WIDTH = 600

private const val POSTER_HEIGHT = 936

/**
 * Sent as the channelID query value of the link that buildInviteUrl encodes into the QR code.
 */
private const val INVITE_CHANNEL_ID = 18

private val BookCodeRed = Color(0xFFC40000)// 页面主色红色

private val PosterCream = Color(0xFFFFEDD4)// 海报文字浅暖色

@Composable
fun BookManageContactsCodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BookManageContactsCodePage") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Starts as a default InviteBookInfoState and is replaced once loadInviteBook returns. Any
    // code reading bookId must treat a value of zero or less as "no book".
    var bookInfo by remember { mutableStateOf(InviteBookInfoState()) }
    // Null both while loading and after every QR source has failed. onShareClick and onSaveClick
    // refuse to export while it is null.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var isProcessing by remember { mutableStateOf(false) }

    val cBg = colorResource(R.color.color_F0F0F0)
    val cCard = colorResource(R.color.color_FFFFFF)
    val cText = colorResource(R.color.color_272727)
    val cDivider = colorResource(R.color.color_DCDCDC)

    // Fires the sticky "contacts.init" event with refresh=true, so the contacts page can reload
    // after this page closes. Every exit this page triggers goes through backToContacts, which
    // calls this first.
    fun markContactsNeedRefresh() {
        EventUtil.fireSticky("contacts.init", mapOf("refresh" to true))
    }

    fun backToContacts() {
        markContactsNeedRefresh()
        onBack()
    }

    // Reads the state as it is when called, so it yields "" until both a real book (bookId > 0)
    // and a QR bitmap exist. Callers treat a blank result as failure.
    fun exportPoster(): String {
        val currentBook = bookInfo.takeIf { it.bookId > 0L } ?: return ""
        val qr = qrBitmap ?: return ""
        return exportPosterToFile(context, currentBook, qr, logger)
    }

    fun onShareClick() {
        // isProcessing blocks a second share or save while an export is running. It and the
        // loading are reset in finally, so an exception or early return cannot leave the buttons
        // disabled or the loading shown.
        if (isProcessing) return
        if (qrBitmap == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }
        isProcessing = true
        Uni.showLoading("请稍候...")
        scope.launch {
            try {
                // Runs on IO because building the poster decodes a resource, may download the
                // avatar over HTTP and compresses a PNG, all of which block.
                val path = withContext(Dispatchers.IO) { exportPoster() }
                // A blank path means either the book or QR was missing, or exportPosterToFile
                // caught an exception and logged it.
                if (path.isBlank()) {
                    Uni.showFailToast("分享失败")
                    return@launch
                }
                val result = weChatService.shareImage(
                    imageUrl = path,
                    config = MessageConfig(
                        title = "账本邀请码",
                        shareType = 0,
                    ),
                )
                // Only the failure is reported. A successful share shows no toast here.
                if (!result) {
                    Uni.showFailToast("分享失败")
                }
            } finally {
                Uni.hideLoading()
                isProcessing = false
            }
        }
    }

    fun onSaveClick() {
        if (isProcessing) return
        if (qrBitmap == null) {
            Uni.showToast("正在生成二维码，请稍后")
            return
        }
        isProcessing = true
        Uni.showLoading("正在保存...")
        scope.launch {
            try {
                val path = withContext(Dispatchers.IO) { exportPoster() }
                if (path.isBlank()) {
                    Uni.showFailToast("保存失败")
                    return@launch
                }
                // The album is written off the main thread and reports back later, so the result
                // is awaited before it is shown.
                val saved = CompletableDeferred<Boolean>()
                Uni.saveImageToPhotosAlbum(
                    filePath = path,
                    success = { saved.complete(true) },
                    fail = { saved.complete(false) },
                )
                if (saved.await()) {
                    Uni.showSuccessToast("保存成功")
                } else {
                    Uni.showFailToast("保存失败")
                }
            } finally {
                Uni.hideLoading()
                isProcessing = false
            }
        }
    }

    // Keyed on params, so new route params reload the book and QR from scratch.
    LaunchedEffect(params) {
        // The early exit applies only when bookId is a top-level key. Params without it resolve to
        // 0, and loadInviteBook then falls back to the current book instead of failing.
        if (params.containsKey("bookId") && routeBookId(params) <= 0L) {
            Uni.showFailToast("页面参数错误")
            backToContacts()
            return@LaunchedEffect
        }
        isLoading = true
        // Clears the previous QR so a stale code for another book is never shown or exported while
        // the new one loads.
        qrBitmap = null
        bookInfo = withContext(Dispatchers.IO) {
            loadInviteBook(routeBookId(params))
        }
        // loadInviteBook returns a default state when no book could be found, so a non-positive id
        // here means the load failed.
        if (bookInfo.bookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            isLoading = false
            backToContacts()
            return@LaunchedEffect
        }
        // The behaviour log is wrapped so that an exception from it cannot stop the QR from
        // loading.
        runCatching {
            systemService.reportBehaviorLog("查看", "账本邀请二维码")
        }
        qrBitmap = loadInviteQrBitmap(bookInfo, logger)
        if (qrBitmap == null) {
            Uni.showFailToast("获取二维码失败")
        }
        isLoading = false
    }

    DisposableEffect(Unit) {
        onDispose { // 当页面退出组合树时执行
            // no-op
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cBg),
    ) {
        NavBar(
            title = "账本邀请二维码",
            navBackgroundColor = cBg,
            titleColor = cText,
            backIconColor = cText,
            onBackClick = { backToContacts() },
        )

        // The scroll column and the bottom bar share this Box, and the bar is drawn over the
        // column. The 120dp bottom padding and the 100dp spacer let the last step scroll clear of
        // the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(cBg),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = 15.dp, bottom = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InvitePoster(
                    book = bookInfo,
                    qrBitmap = qrBitmap,
                    loading = isLoading,
                )
                AddSteps(textColor = cText)
                Spacer(modifier = Modifier.height(100.dp))
            }

            BottomActionBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !isProcessing,
                dividerColor = cDivider,
                cardBg = cCard,
                onShareClick = { onShareClick() },
                onSaveClick = { onSaveClick() },
            )
        }
    }
}

@Composable
private fun InvitePoster(
    book: InviteBookInfoState,
    qrBitmap: Bitmap?,
    loading: Boolean,
) {
    // Shows the current user as the inviter. buildInviteUrl and buildPosterBitmap read the same
    // user, so the header, the QR payload and the exported image agree.
    val user = userService.getUser()

    Box(
        modifier = Modifier
            .width(295.dp)
            .height(460.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.book_code_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        Row(
            modifier = Modifier
                .offset(x = 25.dp, y = 25.dp)
                .width(245.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosterAvatar(url = user.portraitUrl)
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = user.nickname.ifBlank { "车商记用户" },
                    color = PosterCream,
                    fontSize = 16.sp,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "邀您加入账本",
                    color = PosterCream,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    modifier = Modifier.offset(y = (-2).dp),
                )
            }
        }

        Box(
            modifier = Modifier
                .offset(x = 83.dp, y = 176.dp)
                .size(123.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // With a bitmap the QR is shown. While loading a spinner is shown. After a failed load
            // the white square is left empty.
            when {
                qrBitmap != null -> Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(108.dp),
                    contentScale = ContentScale.FillBounds,
                )
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = BookCodeRed,
                    strokeWidth = 2.dp,
                )
            }
        }

        Box(
            modifier = Modifier
                .offset(x = 73.dp, y = 322.dp)
                .width(149.dp)
                .height(22.dp),
            contentAlignment = Alignment.Center,
        ) {
            // StepBased auto-size tries 13sp down to 4sp in 0.5sp steps and keeps the largest size
            // that fits on one line. Only text still too long at 4sp is clipped.
            BasicText(
                text = book.displayName(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 4.sp,
                    maxFontSize = 13.sp,
                    stepSize = 0.5.sp,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
            )
        }
    }
}

@Composable
private fun PosterAvatar(url: String) {
    Box(
        modifier = Modifier
            .size(37.dp)
            .clip(CircleShape)
            .background(PosterCream),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL leaves just the cream circle, matching the export, which also skips the
        // avatar when it cannot be loaded.
        if (url.isNotBlank()) {
            ImageThumb(
                src = url,
                imageWidth = 34.dp,
                imageHeight = 34.dp,
                imageBorderRadius = 17.dp,
                objectFit = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun AddSteps(textColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "*添加成员步骤*",
            modifier = Modifier.fillMaxWidth(),
            color = textColor,
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(24f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        StepBlock(
            title = "第1步：",
            content = "点击下方“发送给成员”把此账本二维码发送给合伙人或员工；",
            textColor = textColor,
        )
        StepBlock(
            title = "第2步：",
            content = "(对方如果是新用户微信扫一扫即可下载安装“车商记”)之后用“车商记”首页右上角的扫一扫账本二维码并点“立即申请加入”；",
            textColor = textColor,
        )
        StepBlock(
            title = "第3步：",
            content = "创建人或管理员回到此页点“同意加入”并分配身份即可完成。",
            textColor = textColor,
        )
    }
}

@Composable
private fun StepBlock(title: String, content: String, textColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            color = textColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(20f).sp,
            textAlign = TextAlign.Start,
        )
    }
}

@Composable
private fun BottomActionBar(
    modifier: Modifier,
    enabled: Boolean,
    dividerColor: Color,
    cardBg: Color,
    onShareClick: () -> Unit,
    onSaveClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            BottomButton(
                text = "发送给成员",
                backgroundColor = BookCodeRed,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onShareClick,
            )
            BottomButton(
                text = "保存到相册",
                backgroundColor = BookCodeRed,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onSaveClick,
            )
        }
    }
}

@Composable
private fun BottomButton(
    text: String,
    backgroundColor: Color,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // When disabled the button turns grey (0xFFA9A9A9) and the clickable is turned off. Taps
    // during an export are dropped here as well as by the isProcessing checks.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (enabled) backgroundColor else Color(0xFFA9A9A9))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A positive route id is looked up in the local book cache first; refreshBookPermissions is tried
 * only if that returns null. A zero or negative id means "current book" via bookService.getBook().
 * Any null outcome becomes a default state, which the caller rejects.
 */
private suspend fun loadInviteBook(routeBookId: Long): InviteBookInfoState {
    val book = if (routeBookId <= 0L) {
        bookService.getBook()
    } else {
        bookService.getBook(routeBookId) ?: bookService.refreshBookPermissions(routeBookId)
    }
    return book?.toInviteBookInfoState()
        ?: InviteBookInfoState()
}

private suspend fun loadInviteQrBitmap(
    book: InviteBookInfoState,
    logger: Logger,
): Bitmap? = withContext(Dispatchers.IO) {
    val qrText = buildInviteUrl(book)
    val makeQrcodeResult = runCatching {
        val response = httpManager.post<Map<String, Any?>>(
            "other/make/qrcode",
            mapOf(
                "text" to qrText,
                "logo" to "",
                "size" to CODE_SIZE,
            ),
        )
        // A response without a 200 code, or data that decodeCodeImage cannot turn into a bitmap,
        // gives null and falls through to local generation. A malformed Base64 payload throws
        // inside the runCatching and takes the same path.
        if (response.responseCode() == 200) decodeCodeImage(response["data"].asString()) else null
    }.onFailure { error ->
        logger.error("[CashbookCode] make qrcode error", error.message ?: "")
    }.getOrNull()
    if (makeQrcodeResult != null) {
        return@withContext makeQrcodeResult
    }

    runCatching {
        // generateQrCode is used as a file path. BitmapFactory.decodeFile returns null rather than
        // throwing for an unreadable file, so null here also means failure.
        BitmapFactory.decodeFile(qrCodeService.generateQrCode(qrText, CODE_SIZE, CODE_SIZE))
    }.onFailure { error ->
        logger.error("[CashbookCode] local qrcode error", error.message ?: "")
    }.getOrNull()
}

/**
 * The name is trimmed, and a blank name becomes the default label, so the poster never shows an
 * empty name box.
 */
private fun Book.toInviteBookInfoState(): InviteBookInfoState {
    return InviteBookInfoState(
        bookId,
        bookName.trim().ifBlank { "我的账本" },
    )
}

private fun buildInviteUrl(book: InviteBookInfoState): String {
    val user = userService.getUser()
    // Payload embedded in the invite link; for user 7 and book 12 it reads "Book-7-12".
    val data = "Book-${user.userId}-${book.bookId}"
    return "https://www.app.example/h5/index.html?channelID=$INVITE_CHANNEL_ID&data=$data"
}

/**
 * Reads bookId from a nested "data" entry when it can be turned into a map, or else from params
 * itself. For params {"data": "{\"bookId\":\"12\"}"} the JSON string is parsed and "12" gives 12;
 * a missing or non-numeric value gives 0.
 */
private fun routeBookId(params: Map<String, Any?>): Long {
    val routeData: Map<String, Any?> = params["data"].asMap() ?: params
    return routeData["bookId"].asLong()
}

// 优先读取 code，缺失时回退到 status
private fun Map<String, Any?>.responseCode(): Int {
    // With neither key present, or a non-numeric value, the result is 0, which never equals 200.
    return (this["code"] ?: this["status"]).asLong().toInt()
}

private fun String.asMap(): Map<String, Any?>? {
    if (isBlank()) return null
    // Invalid JSON is swallowed and treated like a missing map.
    return runCatching { JSONObject(this).toMap() }.getOrNull()
}

/**
 * A Map with non-string keys is rekeyed by toString. A String is parsed as JSON through
 * String.asMap; any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> asMap()
        else -> null
    }
}

/**
 * Shallow conversion: nested objects and arrays stay as JSONObject and JSONArray values. Only
 * JSONObject.NULL is mapped to Kotlin null, so callers can use ordinary null checks.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        var value = opt(key)
        if (value == JSONObject.NULL) {
            value = null
        }
        map[key] = value
    }
    return map
}

/**
 * Numbers are truncated (12.9 gives 12). Strings are trimmed before parsing (" 12 " gives 12), and
 * "abc" or any other type gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL is checked as well as null, so a JSON null becomes defaultValue instead of
    // the text "null".
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        else -> toString()
    }
}

/**
 * Accepts three forms: an absolute file path, an http(s) URL (downloaded with blocking I/O, so
 * this must run off the main thread), or Base64 with an optional data-URI prefix.
 */
private fun decodeCodeImage(rawValue: String): Bitmap? {
    val raw = rawValue.trim()
    if (raw.isBlank()) return null
    return when {
        raw.startsWith("/") -> BitmapFactory.decodeFile(raw)
        raw.startsWith("http") -> loadRemoteBitmap(raw)
        else -> {
            val base64 = if (raw.startsWith("data:image")) {
                // For "data:image/png;base64,AAAA" only "AAAA" is kept. A prefix without a comma
                // yields "", which returns null below.
                raw.substringAfter(",", "")
            } else {
                raw
            }
            if (base64.isBlank()) {
                null
            } else {
                // Whitespace and line breaks inside the payload are removed before decoding.
                // Android's Base64.decode throws on invalid input, and the caller's runCatching
                // catches it.
                val bytes = Base64.decode(base64.replace("\\s+".toRegex(), ""), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
    }
}

/**
 * Returns the absolute path of the PNG, or "" after logging any exception. The empty string is the
 * failure signal both click handlers check.
 */
private fun exportPosterToFile(
    context: Context,
    book: InviteBookInfoState,
    qrBitmap: Bitmap,
    logger: Logger,
): String {
    return try {
        val bitmap = buildPosterBitmap(context, book, qrBitmap)
        val dir = File(context.cacheDir, "book_invite")
        dir.mkdirs()
        // A millisecond timestamp gives each export its own file name, so a share and a later save
        // never reuse the same file.
        val file = File(dir, "book_invite_${System.currentTimeMillis()}.png")
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // Recycled only after compress has written the PNG, since compressing a recycled bitmap
        // would fail.
        bitmap.recycle()
        file.absolutePath
    } catch (error: Exception) {
        logger.error("[CashbookCode] export poster error", error.message ?: "")
        ""
    }
}

/**
 * Pixel version of InvitePoster: each element sits at its dp offset times about 2.03. For example,
 * the QR frame at 83dp maps to 168px, and the 123dp frame to 250px (168..418).
 */
private fun buildPosterBitmap(
    context: Context,
    book: InviteBookInfoState,
    qrBitmap: Bitmap,
): Bitmap {
    val poster = Bitmap.createBitmap(POSTER_WIDTH, POSTER_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val bg = BitmapFactory.decodeResource(context.resources, R.drawable.book_code_bg)
    if (bg != null) {
        canvas.drawBitmap(bg, null, Rect(0, 0, POSTER_WIDTH, POSTER_HEIGHT), paint)
    } else {
        // Fallback fill of 196,0,0 is the same red as BookCodeRed (0xC4 = 196).
        canvas.drawRGB(196, 0, 0)
    }

    paint.color = android.graphics.Color.rgb(255, 237, 212)
    // Cream disc centred at 88px with radius 38, matching the 37dp avatar circle at offset 25dp:
    // (25 + 18.5) × 2.03 ≈ 88.
    canvas.drawCircle(88f, 88f, 38f, paint)

    // Blocking download, acceptable only because the export runs on Dispatchers.IO. A failed
    // download leaves just the cream disc.
    val portrait = loadRemoteBitmap(userService.getUser().portraitUrl)
    if (portrait != null) {
        drawCircleBitmap(
            canvas = canvas,
            bitmap = portrait,
            rect = RectF(53f, 53f, 123f, 123f),
            paint = paint,
        )
    }

    paint.color = android.graphics.Color.rgb(255, 237, 212)
    paint.textSize = 32f
    paint.isFakeBoldText = false
    drawEllipsizedText(
        canvas = canvas,
        text = userService.getUser().nickname.ifBlank { "车商记用户" },
        x = 146f,
        y = 82f,
        maxWidth = 390f,
        paint = paint,
    )

    paint.textSize = 22f
    canvas.drawText("邀您加入账本", 146f, 118f, paint)

    paint.color = android.graphics.Color.WHITE
    // White frame first, then the QR drawn 15px inside it, matching the 123dp frame and 108dp code
    // on screen.
    canvas.drawRect(168f, 357f, 418f, 607f, paint)
    canvas.drawBitmap(qrBitmap, null, Rect(183, 372, 403, 592), paint)

    paint.color = android.graphics.Color.WHITE
    paint.textSize = 26f
    paint.isFakeBoldText = false
    // The 160..440 box matches the 149dp name box minus its 6dp side padding, scaled: 79 × 2.03 ≈
    // 160.
    drawCenteredAutoSizeText(
        canvas = canvas,
        text = book.displayName(),
        rect = RectF(160f, 658f, 440f, 699f),
        paint = paint,
    )

    return poster
}

private fun drawCircleBitmap(
    canvas: Canvas,
    bitmap: Bitmap,
    rect: RectF,
    paint: Paint,
) {
    val path = Path().apply { addOval(rect, Path.Direction.CW) }
    // Saving and later restoring to this count keeps the circular clip limited to the avatar, so
    // the text drawn afterwards is not clipped away.
    val checkpoint = canvas.save()
    canvas.clipPath(path)
    canvas.drawBitmap(
        bitmap,
        null,
        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
        paint,
    )
    canvas.restoreToCount(checkpoint)
}

/**
 * Returns null for blank or non-http values, any exception, or undecodable data. It never throws,
 * so callers only need a null check.
 */
private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    if (value.isBlank() || !value.startsWith("http")) {
        return null
    }
    var connection: HttpURLConnection? = null
    return try {
        val opened = (URL(value).openConnection() as HttpURLConnection).apply {
            // Three-second connect and read timeouts bound how long a slow server can hold up an
            // export or a QR load.
            connectTimeout = 3000
            readTimeout = 3000
            doInput = true
        }
        connection = opened
        opened.inputStream.use { input ->
            BitmapFactory.decodeStream(input)
        }
    } catch (error: Exception) {
        null
    } finally {
        // The connection is disconnected even when reading or decoding throws.
        connection?.disconnect()
    }
}

private fun drawEllipsizedText(
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    paint: Paint,
) {
    val raw = text.trim()
    if (raw.isBlank()) return
    var value = raw
    // Removes one character at a time until the text fits maxWidth, always keeping at least one
    // character.
    while (paint.measureText(value) > maxWidth && value.length > 1) {
        value = value.dropLast(1)
    }
    // If the nickname was cut, one more character is dropped to make room for "...". For example,
    // 15 characters that fit at 10 become 9 characters plus "...". A result of a single character
    // gets no ellipsis.
    if (value.length < raw.length && value.length > 1) {
        value = value.dropLast(1) + "..."
    }
    canvas.drawText(value, x, y, paint)
}

private fun drawCenteredAutoSizeText(
    canvas: Canvas,
    text: String,
    rect: RectF,
    paint: Paint,
) {
    val value = text.trim()
    if (value.isBlank()) return
    val originalSize = paint.textSize
    var size = originalSize
    // Shrinks the paint size by 1px per step, never below 8px. At 8px the text is drawn even if it
    // still overflows.
    while (paint.measureText(value) > rect.width() && size > 8f) {
        size = (size - 1f).coerceAtLeast(8f)
        paint.textSize = size
    }
    val width = paint.measureText(value)
    val x = rect.left + (rect.width() - width) / 2f
    val bounds = Rect()
    paint.getTextBounds(value, 0, value.length, bounds)
    // getTextBounds gives top as negative and bottom relative to the baseline. Subtracting their
    // mean from centerY centres the glyphs vertically: with centerY 678.5, top -20 and bottom 5,
    // the baseline is 686.
    val y = rect.centerY() - (bounds.top + bounds.bottom) / 2f
    canvas.drawText(value, x, y, paint)
    // The caller's paint size is restored, since the same Paint is reused for later drawing.
    paint.textSize = originalSize
}
