/*
 * Renders a modal upgrade prompt over a dimmed scrim, with the version, cleaned-up release notes,
 * a confirm button and two support actions (phone call and QR-code save). The dialog's state
 * (confirm-in-progress flag, QR-saving flag and status message) is keyed on dialog.id, so showing
 * a different dialog starts fresh. The phone and QR actions both report through the one status
 * message, and an effect clears that message after a delay. Saving the QR code first runs
 * downloadServiceQr on the IO dispatcher to get a cache-file path, then hands it to
 * saveServiceQrToAlbum, which turns the Uni callback into a suspending Boolean. When dialog.force
 * is true, neither the scrim nor a close button can dismiss the dialog.
 */
package cn.valrorio.common.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniUpgradeDialogData
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shown to the user with its dashes; the call handler strips them before dialing.
 */
private const val UPGRADE_SERVICE_PHONE = "000-00000000"
/**
 * downloadServiceQr appends a timestamp query parameter to this address on every request.
 */
private const val UPGRADE_SERVICE_QR_URL = "https://download.example/app/wx-service-qr.png"

/**
 * The caller supplies all behaviour through dialog.onConfirm and dialog.onClose; this composable
 * only tracks transient UI flags and the status message.
 */
@Composable
fun UpgradeDialogView(dialog: UniUpgradeDialogData) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on dialog.id, so the flags and message reset only when a dialog with another id
    // replaces this one, not on ordinary recomposition.
    val opening = remember(dialog.id) { mutableStateOf(false) }
    val savingServiceQr = remember(dialog.id) { mutableStateOf(false) }
    val serviceStatusText = remember(dialog.id) { mutableStateOf("") }

    // Clears the status message after a while unless it changed or a save is running
    LaunchedEffect(serviceStatusText.value, savingServiceQr.value) {
        // A blank message has nothing to clear, and the in-progress download text must stay up
        // until the save coroutine replaces it with a result.
        if (serviceStatusText.value.isBlank() || savingServiceQr.value) return@LaunchedEffect
        val current = serviceStatusText.value
        delay(2500)
        // The effect restarts whenever either key changes, so only a message that stayed unchanged
        // for the full 2.5 seconds is wiped.
        if (serviceStatusText.value == current) {
            serviceStatusText.value = ""
        }
    }
    // Full-screen scrim; its tap closes the dialog only when force is false.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.2f))
            .clickable(enabled = !dialog.force) { dialog.onClose() },
        contentAlignment = Alignment.Center
    ) {
        // The card's clickable has no ripple and an empty handler, so taps inside the card are
        // consumed and never reach the scrim's close handler.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .widthIn(max = 360.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) { },
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                GifResourceImage(
                    resId = R.drawable.upgrade_top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f),
                    contentScale = ContentScale.Crop
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .overlapTop(24.dp)
                        .background(Color.White)
                        .padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 22.dp)
                ) {
                    Text(
                        text = "新版本 v${dialog.version}",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                        color = Color.Black,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = normalizeUpgradeContent(dialog.content),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .padding(top = 10.dp)
                            .verticalScroll(rememberScrollState()),
                        textAlign = TextAlign.Start,
                        color = Color.Black,
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = 22.sp
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(start = 18.dp, end = 18.dp, bottom = 18.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(47.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0xFFC40000))
                            .clickable(enabled = !opening.value) {
                                opening.value = true
                                dialog.onConfirm()
                                // The flag is reset on a timer, not on any result from onConfirm;
                                // the coroutine belongs to the composition scope and is cancelled
                                // if the dialog leaves the screen.
                                scope.launch {
                                    delay(1200)
                                    opening.value = false
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (opening.value) "正在打开应用市场..." else dialog.buttonText,
                            textAlign = TextAlign.Center,
                            color = Color.White,
                            fontSize = displayService.getFontSize(18f).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .height(49.dp)
                                .border(1.dp, Color(0xFF333333), RoundedCornerShape(4.dp))
                                .background(Color.White, RoundedCornerShape(4.dp))
                                .clickable {
                                    Uni.makePhoneCall(
                                        UPGRADE_SERVICE_PHONE.replace("-", ""),
                                        onFail = {
                                            serviceStatusText.value = "拨号失败"
                                        }
                                    )
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = UPGRADE_SERVICE_PHONE,
                                color = Color(0xFF333333),
                                fontSize = displayService.getFontSize(15f).sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = displayService.getFontSize(17f).sp
                            )
                            Text(
                                text = "官方电话客服",
                                modifier = Modifier.padding(top = 2.dp),
                                color = Color(0xFF333333),
                                fontSize = displayService.getFontSize(12f).sp,
                                lineHeight = displayService.getFontSize(14f).sp
                            )
                        }

                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .height(49.dp)
                                .border(1.dp, Color(0xFF333333), RoundedCornerShape(4.dp))
                                .background(Color.White, RoundedCornerShape(4.dp))
                                .clickable(enabled = !savingServiceQr.value) {
                                    savingServiceQr.value = true
                                    serviceStatusText.value = "正在下载二维码..."
                                    scope.launch {
                                        // An empty path means the download failed, and the &&
                                        // skips the album save in that case.
                                        val path = downloadServiceQr(context)
                                        val saved = path.isNotBlank() && saveServiceQrToAlbum(path)
                                        // The result text is set before saving is cleared, so when
                                        // the effect restarts it sees the final message and starts
                                        // its 2.5-second clear timer.
                                        serviceStatusText.value = if (saved) "二维码已保存到相册" else "二维码保存失败"
                                        savingServiceQr.value = false
                                    }
                                },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = if (savingServiceQr.value) "下载中..." else "微信客服",
                                color = Color(0xFF333333),
                                fontSize = displayService.getFontSize(15f).sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = displayService.getFontSize(17f).sp
                            )
                            Image(
                                painter = painterResource(id = R.drawable.qrcode),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(18.dp)
                            )
                        }
                    }

                    // The status line takes up layout space only while there is a message.
                    if (serviceStatusText.value.isNotBlank()) {
                        Text(
                            text = serviceStatusText.value,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp),
                            textAlign = TextAlign.Center,
                            color = Color(0xFF606060),
                            fontSize = displayService.getFontSize(12f).sp,
                            lineHeight = displayService.getFontSize(14f).sp
                        )
                    }
                }
            }

            // Drawn after the column, so it sits on top of the banner's top-right corner; forced
            // dialogs get no close button at all.
            if (!dialog.force) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 8.dp)
                        .size(24.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .clickable { dialog.onClose() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "x",
                        textAlign = TextAlign.Center,
                        color = Color.White,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

// Turns escaped and CR line breaks into real newlines; falls back to a default text when empty
private fun normalizeUpgradeContent(content: String): String {
    // Escaped "\\r\\n" must be replaced before "\\n" and "\\r", and real "\r\n" before "\r".
    // Otherwise one break would become two: "a\\r\\nb" would turn into "a", two newlines, "b"
    // rather than "a\nb".
    val cleaned = content
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .trim()
    // Content that is empty, or only whitespace and line breaks, falls back to the generic update
    // message.
    return if (cleaned.isBlank()) {
        "本次版本带来更多细节优化与体验提升，请及时更新到最新版本。"
    } else {
        cleaned
    }
}

// Shifts the content up by [overlap] and reduces its reported height by the same amount
private fun Modifier.overlapTop(overlap: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Capping at the measured height stops the reported height going negative when the content is
    // shorter than the overlap.
    val overlapPx = overlap.roundToPx().coerceAtMost(placeable.height)
    // Example at density 2: 24.dp is 48px, so a 300px panel reports 252px and is placed at y =
    // -48. Its top 48px then cover the image above it.
    layout(placeable.width, placeable.height - overlapPx) {
        placeable.placeRelative(0, -overlapPx)
    }
}

/**
 * Returns the absolute path of the downloaded PNG, or an empty string on a non-200 response or any
 * exception; the caller treats blank as failure.
 */
internal suspend fun downloadServiceQr(context: android.content.Context): String = withContext(Dispatchers.IO) {
    // The timestamped name gives each download its own file in the cache directory instead of
    // overwriting an earlier one.
    val outFile = File(context.cacheDir, "wx_service_qr_${System.currentTimeMillis()}.png")
    var connection: HttpURLConnection? = null
    try {
        // The changing t parameter makes every request URL unique, so an intermediate cache cannot
        // serve an older image.
        val url = URL("$UPGRADE_SERVICE_QR_URL?t=${System.currentTimeMillis()}")
        connection = url.openConnection() as HttpURLConnection
        // Allows 10 seconds to connect and 20 seconds between reads before the call throws and the
        // catch returns an empty string.
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        connection.instanceFollowRedirects = true
        connection.connect()
        // Leaving early from inside try still runs the finally block, so the connection is
        // disconnected on this path too.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return@withContext ""
        }
        connection.inputStream.use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        outFile.absolutePath
    } catch (_: Exception) {
        ""
    } finally {
        // Runs on success, on the early non-200 return and on failure; connection stays null only
        // if openConnection itself threw.
        connection?.disconnect()
    }
}

/**
 * Suspends until Uni reports the album save, resuming true on success and false on failure.
 */
internal suspend fun saveServiceQrToAlbum(filePath: String): Boolean = suspendCancellableCoroutine { continuation ->
    Uni.saveImageToPhotosAlbum(
        filePath = filePath,
        success = {
            if (continuation.isActive) continuation.resume(true)
        },
        fail = {
            if (continuation.isActive) continuation.resume(false)
        }
    )
}
