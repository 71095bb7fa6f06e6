/*
 * Shows a full-screen, scrollable customer-service image on black with a back button. Tapping the
 * image opens a dimmed overlay with a second image, and long-pressing that image asks for
 * confirmation, downloads it into the app cache on the IO dispatcher, then saves it to the photo
 * album. Both URLs carry a timestamp query that changes whenever params changes, so each new
 * params map yields fresh URLs that skip cached copies. The showQr state toggles the overlay, and
 * the download runs in the composition's coroutine scope, which is cancelled when the page leaves
 * composition.
 */
package cn.valrorio.user.pages.user.services

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R

import coil.compose.AsyncImage

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ServicesPage")

@Composable
fun ServicesPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()

    // Drives the overlay: set by tapping the main image and cleared by tapping the dim backdrop.
    var showQr by remember { mutableStateOf(false) }

    // 刷新缓存：每次进入生成唯一时间戳，拼到图片URL上防止命中磁盘缓存
    val refreshTs = remember(params) { System.currentTimeMillis() }

    // Keyed on refreshTs, so the string is rebuilt only when the timestamp changes; a timestamp of
    // 1234 gives "...wx-service.png?t=1234".
    val imageUrl = remember(refreshTs) {
        "https://download.app-vendor.example/app/wx-service.png?t=$refreshTs"
    }
    val qrUrl = remember(refreshTs) {
        "https://download.app-vendor.example/app/wx-customr.png?t=$refreshTs"
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // 主图：URL带时间戳确保刷新用最新图，点击显示二维码
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showQr = true },
                contentScale = ContentScale.FillWidth,
            )
        }

        // 返回按钮
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 0.dp, top = 20.dp)
                .size(44.dp)
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.return_left_white),
                contentDescription = null,
                modifier = Modifier.size(23.dp),
            )
        }

        // 二维码弹窗
        if (showQr) {
            // Fills the whole screen, so a tap anywhere outside the inner image closes the
            // overlay.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .clickable { showQr = false },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = qrUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.866f)
                        .pointerInput(qrUrl) {
                            // The empty onTap still consumes taps on the image, so they don't
                            // reach the backdrop and close the overlay.
                            detectTapGestures(
                                onTap = { },
                                onLongPress = {
                                    saveQrImage(scope, qrUrl)
                                },
                            )
                        },
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

/**
 * 长按弹出确认框 → 用户确认后下载到缓存 → 保存到相册
 */
private fun saveQrImage(scope: CoroutineScope, url: String) {
    // Nothing is downloaded until the user confirms; cancelling returns at once.
    Uni.showModal(
        content = "确定保存吗？",
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (!result.confirm) return@showModal
        scope.launch {
            // 下载图片到缓存目录
            val localPath = withContext(Dispatchers.IO) {
                downloadImageToCache(url)
            }
            // An empty path is the single failure signal, covering a missing activity, a non-200
            // status and any exception.
            if (localPath.isBlank()) {
                Uni.showFailToast("下载失败", 1500)
                return@launch
            }
            Uni.saveImageToPhotosAlbum(
                filePath = localPath,
                success = { Uni.showSuccessToast("保存成功", 1500) },
                fail = { Uni.showFailToast("保存失败", 1500) },
            )
        }
    }
}

/**
 * 从图片URL下载到应用缓存目录，返回本地文件绝对路径，失败返回空字符串
 */
private fun downloadImageToCache(url: String): String {
    var conn: HttpURLConnection? = null
    return try {
        // With no current activity this returns before any connection is opened; finally still
        // runs, with conn null.
        val context = Uni.currentActivity?.applicationContext ?: return ""
        val u = URL(url)
        conn = u.openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.requestMethod = "GET"

        val code = conn.responseCode
        // Only 200 is accepted; any other status, such as 404, yields an empty path without
        // reading the body.
        if (code != HttpURLConnection.HTTP_OK) {
            return ""
        }

        // Reads the whole body into memory; use closes the stream even if reading throws.
        val bytes = conn.inputStream.use { it.readBytes() }
        val cacheDir = context.cacheDir
        // The millisecond timestamp gives each save its own file rather than overwriting an
        // earlier one.
        val file = File(cacheDir, "wx_customr_${System.currentTimeMillis()}.png")
        file.writeBytes(bytes)
        file.absolutePath
    } catch (e: Exception) {
        // Any exception, such as a malformed URL or an IO error, is logged with its message and
        // becomes an empty path.
        logger.error("[ServicesPage] save image failed", e.message)
        ""
    } finally {
        // Runs on every exit path, including the early returns inside try.
        conn?.disconnect()
    }
}
