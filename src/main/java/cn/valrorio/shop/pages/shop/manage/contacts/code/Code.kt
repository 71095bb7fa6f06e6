/*
 * Shows an invite page for a shop or market: it resolves the shop from navigation params, fetches
 * an invite QR code bitmap, and shows a poster preview with the inviting user, the QR code and the
 * shop above a three-step guide. ShopManageContactsCodePage runs loadPageData, which puts the Shop
 * and the QR Bitmap into Compose state; InvitePoster and both bottom buttons read that state. The
 * two buttons share one sharing flag, and each redraws the poster as a 600x936 PNG through
 * buildPosterBitmap on the IO dispatcher. The resulting file path then goes either to the WeChat
 * share service or to the photo album saver. The bitmap poster repeats the on-screen 295x460 dp
 * layout at about 2.03 pixels per dp, so positions in the two must be changed together.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.code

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
import androidx.compose.foundation.text.BasicText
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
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
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Pixel size requested for the QR code, sent both to the remote generator and to the local
 * qrCodeService fallback.
 */
private const val CODE_SIZE = 260
/**
 * Poster bitmap size in pixels. 600/295 and 936/460 both come to about 2.03, so each dp offset in
 * InvitePoster maps to about 2.03 px here. For example, the QR box at 85,188 dp becomes 173,383
 * px.
 */
private const val POSTER_WIDTH = 600
private const val POSTER_HEIGHT = 936

/**
 * Shared by the spinner, the enabled buttons and the poster background fallback in
 * buildPosterBitmap, which repeats the same literal.
 */
private val CodeRed = Color(0xFFC40000)

@Composable
fun ShopManageContactsCodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Share and save run their export in this scope, so a job still running is cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val logger = remember { Logger("ShopManageContactsCodePage") }

    // Stays null until loadPageData resolves a shop. InvitePoster and exportPoster both treat null
    // as "nothing to show or export".
    val shop = remember { mutableStateOf<Shop?>(null) }
    // Reset to null at the start of every load. Both button handlers refuse to run while it is
    // null.
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val loading = remember { mutableStateOf(false) }
    // A single busy flag for both share and save. It disables both buttons and is cleared only in
    // each job's finally block.
    val sharing = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    // Resolves the shop, reports a view log, then loads the QR code, keeping loading true for the
    // whole run. A failed shop lookup stops early with a toast and no QR request.
    suspend fun loadPageData() {
        loading.value = true
        qrBitmap.value = null

        val rawShop = params["shop"]
        val shopMap = asMap(value = rawShop)
        // The explicit storeId param wins. Otherwise the id comes from a Shop object or from a
        // "storeId" map entry. For example, params {"storeId": " 42 "} gives 42, and a missing or
        // unparsable value gives 0.
        val storeId = asLong(
            value = params["storeId"],
            defaultValue = (rawShop as? Shop)?.storeId?.toLong() ?: asLong(value = shopMap?.get("storeId"))
        )

        // A Shop passed directly is used as is, whatever storeId says. An id of 0 or below falls
        // back to the current shop; any other id is fetched.
        val resolved = when {
            rawShop is Shop -> rawShop
            storeId <= 0L -> shopService.getCurrentShop()
            else -> shopService.getShop(storeId = storeId)
        }

        shop.value = resolved

        // A shop with a non-positive storeId is rejected as well, because the invite URL embeds
        // that id.
        if (resolved == null || resolved.storeId <= 0L) {
            Uni.showFailToast(title = "店铺信息异常")
            loading.value = false
            return
        }

        // The behavior log is best effort: any exception is swallowed so that it cannot block QR
        // loading.
        runCatching {
            systemService.reportBehaviorLog(
                type = "查看",
                content = "店铺邀请二维码"
            )
        }

        // Runs on the IO dispatcher inside loadInviteQrBitmap. A null result means both the remote
        // and the local generators failed.
        val qr = loadInviteQrBitmap(shop = resolved, logger = logger)
        qrBitmap.value = qr
        if (qr == null) {
            Uni.showFailToast(title = "获取二维码失败")
        }
        loading.value = false
    }

    // Returns the PNG path, or "" when shop or QR is missing or export fails. Both callers treat a
    // blank path as failure. It is called on Dispatchers.IO because buildPosterBitmap downloads
    // avatars and writes a file.
    fun exportPoster(): String {
        val shopValue = shop.value ?: return ""
        val qrValue = qrBitmap.value ?: return ""
        // The market flag picks the wording: "市场" (market) instead of "店铺" (shop), used in poster
        // texts.
        val typeName = if (shopValue.market) "市场" else "店铺"
        return exportPosterToFile(
            context = context,
            shop = shopValue,
            qrBitmap = qrValue,
            typeName = typeName,
            logger = logger
        )
    }

    // Keyed on params, so a new params map cancels any load in progress and restarts it.
    LaunchedEffect(params) {
        loadPageData()
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Recomputed on each recomposition from the shop state, so the title and texts switch once the
    // shop is resolved.
    val typeName = if (shop.value?.market == true) "市场" else "店铺"

    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val lineColor = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "${typeName}邀请二维码",
            onBackClick = onBack
        )

        // Takes the height left under the NavBar. The bottom bar below is aligned inside this Box
        // and overlays the scrolling content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg)
        ) {
            // The 120 dp bottom padding plus the 100 dp Spacer leave room so the last step can
            // scroll above the overlaid bottom bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(top = 15.dp, bottom = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                InvitePoster(
                    shop = shop.value,
                    qrBitmap = qrBitmap.value,
                    typeName = typeName,
                    loading = loading.value
                )

                AddSteps(typeName = typeName)

                Spacer(modifier = Modifier.height(100.dp))
            }

            BottomActionBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                enabled = !sharing.value,
                dividerColor = lineColor,
                cardBg = cardBg,
                onShareClick = {
                    if (sharing.value) {
                        // Silent return on a repeated tap; the save handler shows a toast instead.
                        return@BottomActionBar
                    }

                    if (qrBitmap.value == null) {
                        Uni.showToast(title = "二维码生成中，请稍后重试")
                        return@BottomActionBar
                    }

                    sharing.value = true
                    Uni.showLoading(title = "正在分享...")

                    scope.launch {
                        try {
                            // The poster is built off the main thread. Control returns here with
                            // the file path or "".
                            val imagePath = withContext(Dispatchers.IO) {
                                exportPoster()
                            }

                            if (imagePath.isBlank()) {
                                Uni.showFailToast(title = "分享失败")
                                return@launch
                            }

                            // 先导出海报图片，再通过微信分享
                            val result = weChatService.shareImage(
                                imageUrl = imagePath,
                                config = MessageConfig(
                                    title = "账本邀请码",
                                    shareType = 0
                                )
                            )
                            // shareImage reports failure as false rather than by throwing. Only
                            // the false case gets a toast here.
                            if (!result) {
                                Uni.showFailToast(title = "分享失败")
                            }
                        } finally {
                            // Runs on every exit, including the early return@launch and
                            // exceptions, so the loading dialog and the busy flag are always
                            // reset.
                            Uni.hideLoading()
                            sharing.value = false
                        }
                    }
                },
                onSaveClick = {
                    if (sharing.value) {
                        Uni.showToast(title = "正在处理，请稍后重试")
                        return@BottomActionBar
                    }

                    if (qrBitmap.value == null) {
                        Uni.showToast(title = "二维码生成中，请稍后重试")
                        return@BottomActionBar
                    }

                    sharing.value = true
                    Uni.showLoading(title = "正在保存...")

                    scope.launch {
                        try {
                            val imagePath = withContext(Dispatchers.IO) {
                                exportPoster()
                            }

                            if (imagePath.isBlank()) {
                                Uni.showFailToast(title = "保存失败")
                                return@launch
                            }

                            // The outcome is reported through the success and fail callbacks. This
                            // block does not wait for them before its finally runs.
                            Uni.saveImageToPhotosAlbum(
                                filePath = imagePath,
                                success = { Uni.showSuccessToast(title = "保存成功") },
                                fail = { Uni.showFailToast(title = "保存失败") }
                            )
                        } finally {
                            Uni.hideLoading()
                            sharing.value = false
                        }
                    }
                }
            )
        }
    }
}

/**
 * Renders the on-screen poster: background image, inviter row, QR box and shop row. Each element
 * is placed with a fixed offset inside a 295x460 dp box, matching the pixel positions in
 * buildPosterBitmap.
 */
@Composable
private fun InvitePoster(
    shop: Shop?,
    qrBitmap: Bitmap?,
    typeName: String,
    loading: Boolean
) {
    // The inviter is always the signed-in user, not anyone from the shop.
    val user = userService.user

    Box(
        modifier = Modifier
            .width(295.dp)
            .height(460.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.shop_code_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Row(
            modifier = Modifier
                .offset(x = 25.dp, y = 25.dp)
                .width(245.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosterAvatar(
                url = user.portraitUrl,
                round = true
            )

            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // Falls back to a default name when the user has no nickname, the same as the
                // exported poster.
                Text(
                    text = if (user.nickname.isBlank()) "示例应用用户" else user.nickname,
                    color = Color.White,
                    fontSize = 16.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Text(
                    text = "邀您加入" + typeName,
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    lineHeight = 13.sp
                )
            }
        }

        Box(
            modifier = Modifier
                .offset(x = 85.dp, y = 188.dp)
                .size(123.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // Shows the QR code once loaded and a spinner while loading; after a failed load the
            // white box stays empty.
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
                    color = CodeRed,
                    strokeWidth = 2.dp
                )
            }
        }

        Row(
            modifier = Modifier
                .offset(x = 69.dp, y = 342.dp)
                .width(168.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosterAvatar(
                url = (shop?.storePortrait ?: ""),
                round = false
            )

            Column(
                modifier = Modifier
                    .padding(start = 7.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // Uses the same 7-character split as the exported poster, so both show the same
                // line break.
                val (line1, line2) = shopDisplayLines(name = shop?.storeName ?: "")

                BasicText(
                    text = line1,
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 15.sp,
                        lineHeight = 15.sp,
                        fontWeight = FontWeight.Bold,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                if (line2.isNotBlank()) {
                    BasicText(
                        text = line2,
                        modifier = Modifier.padding(top = 1.dp),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 15.sp,
                            lineHeight = 15.sp,
                            fontWeight = FontWeight.Bold,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Draws a 37 dp grey tile and, when the URL is not blank, loads the image into it with Coil. The
 * smaller image size (34 or 33 dp) leaves a thin grey ring.
 */
@Composable
private fun PosterAvatar(
    url: String,
    round: Boolean
) {
    val shape: Shape = if (round) CircleShape else RoundedCornerShape(5.dp)

    Box(
        modifier = Modifier
            .size(37.dp)
            .clip(shape)
            .background(Color(0xFFF0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // With a blank URL only the grey placeholder tile shows.
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .size(if (round) 34.dp else 33.dp)
                    .clip(shape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Static three-step guide. Only the shop or market word changes. Font sizes go through
 * displayService.getFontSize.
 */
@Composable
private fun AddSteps(typeName: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "*添加成员步骤*",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(size = 15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(size = 24f).sp
        )

        StepBlock(
            title = "第1步：",
            content = "点击下方“发送给成员”把此${typeName}二维码发送给同事或代理或盟友；"
        )

        StepBlock(
            title = "第2步：",
            content = "(对方如果是新用户微信扫一扫即可下载安装“示例应用”)之后用“示例应用”首页右上角的扫一扫${typeName}二维码点“立即申请加入”；"
        )

        StepBlock(
            title = "第3步：",
            content = "管理员回到此页点“同意加入”即可完成。"
        )
    }
}

/**
 * One step: a bold title line followed by wrapped body text, both with 20 dp side padding.
 */
@Composable
private fun StepBlock(
    title: String,
    content: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(size = 13f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )

        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(size = 13f).sp,
            lineHeight = displayService.getFontSize(size = 20f).sp,
            textAlign = TextAlign.Start
        )
    }
}

/**
 * A hairline divider plus two equal-width buttons. navigationBarsPadding keeps them above the
 * system navigation bar.
 */
@Composable
private fun BottomActionBar(
    modifier: Modifier,
    enabled: Boolean,
    dividerColor: Color,
    cardBg: Color,
    onShareClick: () -> Unit,
    onSaveClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BottomButton(
                text = "发送给成员",
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onShareClick
            )

            BottomButton(
                text = "保存到相册",
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onSaveClick
            )
        }
    }
}

@Composable
private fun BottomButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // When disabled, the button turns grey and clickable ignores taps, so the handlers are not
    // reached while a job runs.
    val bg = if (enabled) CodeRed else colorResource(R.color.color_A9A9A9)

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
            fontSize = displayService.getFontSize(size = 15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * 优先使用接口生成的二维码，接口失败时再本地生成兜底。
 */
private suspend fun loadInviteQrBitmap(
    shop: Shop,
    logger: Logger
): Bitmap? {
    // The network call, base64 decoding and file decoding all run on the IO dispatcher.
    return withContext(context = Dispatchers.IO) {
        val url = buildInviteUrl(shop = shop)

        // Any exception from the request or from decodeCodeImage, such as malformed base64, is
        // logged and turns into null, which triggers the local path.
        val remote = runCatching {
            val resp = httpManager.post<Map<String, Any?>>(
                url = "other/make/qrcode",
                data = mapOf(
                    "text" to url,
                    "logo" to shop.storePortrait,
                    "size" to CODE_SIZE
                )
            )
            // Only a response code of 200 counts as success. A response with neither "code" nor
            // "status" reads as 0 and is treated as failure.
            if (resp.responseCode() == 200) {
                decodeCodeImage(raw = resp["data"].asString())
            } else {
                null
            }
        }.getOrElse {
            logger.error("[MinishopCode] make qrcode error", it.message ?: "")
            null
        }

        if (remote != null) {
            return@withContext remote
        }

        // 本地兜底只在远端二维码不可用时才进来
        runCatching {
            // Encodes the same invite URL at CODE_SIZE. qrCodeService returns a file path that is
            // then decoded into a Bitmap.
            val localPath = qrCodeService.generateQrCode(text = url, width = CODE_SIZE, height = CODE_SIZE)
            BitmapFactory.decodeFile(localPath)
        }.getOrElse {
            logger.error("[MinishopCode] local qrcode error", it.message ?: "")
            null
        }
    }
}

/**
 * The invite link embeds the runtime user id and the store id, so the code identifies both the
 * inviter and the target store.
 */
private fun buildInviteUrl(shop: Shop): String {
    return "https://www.invite-portal.example/h5/index.html?channelID=18&data=Store-${userService.runtimeUserId}-${shop.storeId}"
}

/**
 * Turns the "data" field into a Bitmap. It accepts a local file path, a data URI or plain base64,
 * and returns null for http links and blank input.
 */
private fun decodeCodeImage(raw: String): Bitmap? {
    val value = raw.trim()
    if (value.isBlank()) {
        return null
    }

    if (value.startsWith("/")) {
        return BitmapFactory.decodeFile(value)
    }

    // Remote image URLs are not downloaded here. Returning null sends the caller to the local
    // fallback.
    if (value.startsWith("http")) {
        return null
    }

    // For a data URI, only the part after the first comma is decoded, for example
    // "data:image/png;base64,XYZ" gives "XYZ". A URI without a comma yields "" and returns null.
    val base64 = if (value.startsWith("data:image")) {
        value.substringAfter(",", "")
    } else {
        value
    }

    if (base64.isBlank()) {
        return null
    }

    val bytes = Base64.decode(base64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/**
 * Renders the poster, then writes it as PNG into the app cache and returns the absolute path. Any
 * exception is logged and returns "".
 */
private fun exportPosterToFile(
    context: Context,
    shop: Shop,
    qrBitmap: Bitmap,
    typeName: String,
    logger: Logger
): String {
    return try {
        val poster = buildPosterBitmap(
            context = context,
            shop = shop,
            qrBitmap = qrBitmap,
            typeName = typeName
        )

        val outDir = File(context.cacheDir, "store_invite")
        outDir.mkdirs()
        // The millisecond timestamp gives each export its own file name, so a share and a later
        // save do not overwrite each other's file.
        val outFile = File(outDir, "store_invite_${System.currentTimeMillis()}.png")

        // PNG is lossless, so the quality value 100 has no effect on the output.
        outFile.outputStream().use { out ->
            poster.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        outFile.absolutePath
    } catch (error: Exception) {
        logger.error("[MinishopCode] export poster error", error.message ?: "")
        ""
    }
}

/**
 * Draws the poster at fixed pixel coordinates, in order: background, user avatar and name, QR
 * code, then shop avatar and name. Later layers are painted over earlier ones. One Paint is reused
 * throughout, and its color, size and bold flag are set before each step.
 */
private fun buildPosterBitmap(
    context: Context,
    shop: Shop,
    qrBitmap: Bitmap,
    typeName: String
): Bitmap {
    val output = Bitmap.createBitmap(POSTER_WIDTH, POSTER_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // The background drawable is stretched to the full poster. If it fails to decode, the poster
    // uses plain red instead.
    val bg = BitmapFactory.decodeResource(context.resources, R.drawable.shop_code_bg)
    if (bg != null) {
        canvas.drawBitmap(bg, null, Rect(0, 0, POSTER_WIDTH, POSTER_HEIGHT), paint)
    } else {
        canvas.drawColor(Color(0xFFC40000).toArgb())
    }

    paint.color = Color(0xFFF0F0F0).toArgb()
    // Grey disc centered at 88,88 with radius 38, spanning 50 to 126. It shows as a ring around
    // the 70 px avatar drawn over it, or stands alone when the download fails.
    canvas.drawCircle(88f, 88f, 38f, paint)

    // Blocking download with 3 s timeouts; this is why export runs on the IO dispatcher.
    val avatar = loadRemoteBitmap(url = userService.user.portraitUrl)
    if (avatar != null) {
        drawCircleBitmap(canvas, avatar, RectF(53f, 53f, 123f, 123f), paint)
    }

    paint.color = Color.White.toArgb()
    paint.textSize = 32f
    paint.isFakeBoldText = false
    drawEllipsizedText(
        canvas = canvas,
        text = userService.user.nickname.ifBlank { "示例应用用户" },
        x = 150f,
        y = 82f,
        maxWidth = 370f,
        paint = paint
    )

    paint.textSize = 22f
    canvas.drawText("邀您加入$typeName", 150f, 118f, paint)

    paint.color = Color.White.toArgb()
    // White square from 173 to 423 (250 px) with the QR code inset 15 px on each side (220 px),
    // the pixel version of the 123 dp box and 108 dp image on screen.
    canvas.drawRect(173f, 383f, 423f, 633f, paint)
    canvas.drawBitmap(qrBitmap, null, Rect(188, 398, 408, 618), paint)

    paint.color = Color(0xFFF0F0F0).toArgb()
    // Grey rounded tile from 140 to 215 behind the shop avatar. Its center x, 177.5, is where the
    // placeholder letter goes.
    canvas.drawRoundRect(RectF(140f, 695f, 215f, 770f), 10f, 10f, paint)

    val shopAvatar = loadRemoteBitmap(url = shop.storePortrait)
    if (shopAvatar != null) {
        drawRoundBitmap(canvas, shopAvatar, RectF(144f, 699f, 211f, 766f), 8f, paint)
    } else {
        // Without a shop image, the first character of the shop name is drawn; when the name is
        // blank, it falls back to the type name.
        drawPlaceholderText(
            canvas = canvas,
            text = shop.storeName.ifBlank { typeName },
            centerX = 177.5f,
            baseline = 744f
        )
    }

    paint.color = Color.White.toArgb()
    paint.textSize = 30f
    paint.isFakeBoldText = true
    val (line1, line2) = shopDisplayLines(name = shop.storeName)
    // 店名一行或两行时，在店铺头像高度范围内垂直居中
    val row = if (line2.isBlank()) 1 else 2
    val rowHeight = 30f * row + 2f * (row - 1)
    val top = 695f + (75f - rowHeight) / 2f + 15f
    // ascent is negative, so subtracting half of ascent plus descent moves the baseline down until
    // the glyphs center on top.
    val y = top - (paint.ascent() + paint.descent()) / 2f
    drawEllipsizedText(
        canvas = canvas,
        text = line1,
        x = 230f,
        y = y,
        maxWidth = 250f,
        paint = paint
    )
    if (line2.isNotBlank()) {
        // The second line sits 32 px lower: 30 px of text plus the 2 px gap counted in rowHeight.
        drawEllipsizedText(
            canvas = canvas,
            text = line2,
            x = 230f,
            y = y + 32f,
            maxWidth = 250f,
            paint = paint
        )
    }

    paint.isFakeBoldText = false
    return output
}

/**
 * Uses its own Paint so that the center alignment and grey color do not leak into the shared paint
 * of buildPosterBitmap.
 */
private fun drawPlaceholderText(
    canvas: Canvas,
    text: String,
    centerX: Float,
    baseline: Float
) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color(0xFF969696).toArgb()
    paint.textSize = 28f
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    // Falls back to "店" when the trimmed text is empty.
    val label = text.trim().take(1).ifBlank { "店" }
    canvas.drawText(label, centerX, baseline, paint)
}

/**
 * Clips to an oval for the bitmap draw only. save and restoreToCount undo the clip so that later
 * drawing is not masked.
 */
private fun drawCircleBitmap(
    canvas: Canvas,
    bitmap: Bitmap,
    rect: RectF,
    paint: Paint
) {
    val clip = Path().apply {
        addOval(rect, Path.Direction.CW)
    }
    val save = canvas.save()
    canvas.clipPath(clip)
    // The source is scaled to fill the whole rect, cropping nothing, so non-square images are
    // stretched. Float edges are truncated to ints, for example 53.9 becomes 53.
    canvas.drawBitmap(
        bitmap,
        null,
        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
        paint
    )
    canvas.restoreToCount(save)
}

/**
 * Same as drawCircleBitmap, but with a rounded-rectangle clip of the given corner radius.
 */
private fun drawRoundBitmap(
    canvas: Canvas,
    bitmap: Bitmap,
    rect: RectF,
    radius: Float,
    paint: Paint
) {
    val clip = Path().apply {
        addRoundRect(rect, radius, radius, Path.Direction.CW)
    }
    val save = canvas.save()
    canvas.clipPath(clip)
    canvas.drawBitmap(
        bitmap,
        null,
        Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
        paint
    )
    canvas.restoreToCount(save)
}

/**
 * Only strings starting with "http" are fetched. Any connection, read or decode failure returns
 * null, and decodeStream itself returns null for data it cannot decode.
 */
private fun loadRemoteBitmap(url: String): Bitmap? {
    val value = url.trim()
    if (value.isBlank() || !value.startsWith("http")) {
        return null
    }

    return try {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(value).openConnection() as HttpURLConnection).also {
                it.connectTimeout = 3_000
                it.readTimeout = 3_000
                it.doInput = true
            }
            connection.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }
        } finally {
            // Runs after the stream is closed by use, on success and on failure alike.
            connection?.disconnect()
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Draws text on one baseline, trimmed to fit maxWidth. Blank text draws nothing.
 */
private fun drawEllipsizedText(
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    paint: Paint
) {
    val raw = text.trim()
    if (raw.isBlank()) {
        return
    }

    var content = raw
    // Drops one trailing character at a time until the text fits. A single character is always
    // kept even if it is wider than maxWidth.
    while (paint.measureText(content) > maxWidth && content.length > 1) {
        content = content.dropLast(1)
    }

    // If the text was cut, one more character is dropped and "..." is appended. For example, a
    // 10-character name that fits at 6 characters draws its first 5 plus "...". The width of "..."
    // is not measured.
    val finalText = if (content.length < raw.length && content.length > 1) {
        "${content.dropLast(1)}..."
    } else {
        content
    }
    canvas.drawText(finalText, x, y, paint)
}

// 店名超过 7 个字时拆成两行
private fun shopDisplayLines(name: String): Pair<String, String> {
    // Splits by UTF-16 length after trimming: "ABCDEFGHIJ" gives "ABCDEFG" and "HIJ". The second
    // line is not limited here; it is cut later by ellipsis.
    val value = name.trim()
    if (value.length <= 7) {
        return value to ""
    }
    return value.substring(0, 7) to value.substring(7)
}

/**
 * Reads "code", or "status" when "code" is absent or null, through asLong, so "200" as a string
 * also matches and a missing value gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asLong(value = this["code"] ?: this["status"]).toInt()
}

/**
 * Normalizes a Map or a JSONObject to String keys. Other types return null. Map keys go through
 * toString, so a null key becomes "null".
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, entryValue) -> key.toString() to entryValue }
        is JSONObject -> buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, value.opt(key))
            }
        }
        else -> null
    }
}

/**
 * A Number is truncated, so 3.9 becomes 3. A String is trimmed and parsed. Blank, unparsable or
 * other types return defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Both Kotlin null and JSONObject.NULL map to defaultValue. Other non-string values use their
 * toString form.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        else -> this.toString()
    }
}
