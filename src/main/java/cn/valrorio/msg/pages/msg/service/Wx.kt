/*
 * Shows a page with a QR code for adding customer service on WeChat, and saves that image to the
 * photo album from either the nav bar's save button or a long press on the image. Both save paths
 * share one `saving` flag and run the same steps: download the image into the app cache, then hand
 * the file path to `Uni.saveImageToPhotosAlbum`. The downloader signals any failure with an empty
 * path instead of throwing. On entry, a `data` parameter that cannot be read as a map sends the
 * user back.
 */
package cn.valrorio.msg.pages.msg.service

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val WX_SERVICE_QR_URL = "https://download.app-service.example/app/wx-service.png"

@Composable
fun MsgServiceWxPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val data = params["data"]
    // The timestamp query is fixed once per page instance by `remember`, so recompositions keep
    // one URL while each new visit asks for a distinct one. The displayed image and the saved file
    // both use this exact URL.
    val serviceQrUrl = remember { "$WX_SERVICE_QR_URL?t=${System.currentTimeMillis()}" }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared guard for both save paths, so a second tap or long press is ignored while a download
    // is in progress.
    var saving by remember { mutableStateOf(false) }

    // Leaves the page only when `data` is present, cannot be turned into a map, and is the sole
    // parameter. For example, {"data": 5} or {"data": "not json"} leaves; {"data": "{\"a\":1}"}
    // stays, as does {"data": 5, "x": 1}.
    LaunchedEffect(params) {
        if (data != null && data.asMap() == null && params.size == 1) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "微信客服",
            navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
            titleColor = colorResource(id = R.color.color_333333),
            backIconColor = colorResource(id = R.color.color_333333),
            rightText = "保存",
            rightTextColor = colorResource(id = R.color.color_111111),
            onRightClick = {
                if (saving) return@NavBar
                saving = true
                scope.launch {
                    // A blank path means the download failed, so only a non-blank path reaches the
                    // album save.
                    try {
                        val imagePath = downloadImageToCache(context, serviceQrUrl)
                        if (imagePath.isBlank()) {
                            Uni.showFailToast("下载失败")
                        } else {
                            Uni.saveImageToPhotosAlbum(
                                filePath = imagePath,
                                success = {
                                    Uni.showSuccessToast("下载成功")
                                },
                                fail = {
                                    Uni.showFailToast("保存失败")
                                }
                            )
                        }
                    } catch (e: Exception) {
                        // Catches exceptions thrown inside this block, including from the album
                        // save call itself.
                        Uni.showFailToast("保存失败")
                    } finally {
                        // Runs on every exit from the block, so the guard is always released, even
                        // after a failure.
                        saving = false
                    }
                }
            },
            onBackClick = onBack
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "微信扫一扫添加客服",
                modifier = Modifier.padding(top = 48.dp, bottom = 28.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(18f).sp
            )

            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The QR side is 56% of the available width, capped at 210dp. A 360dp width gives
                // 201.6dp; a 400dp width gives 224dp, so it is capped to 210dp.
                val qrSize = minOf(maxWidth * 0.56f, 210.dp)
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = serviceQrUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(qrSize)
                            .clip(RoundedCornerShape(8.dp))
                            // A tap does nothing; a long press saves the QR code to the album
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    if (saving) return@combinedClickable
                                    saving = true
                                    scope.launch {
                                        // Same download-then-save sequence as the nav bar's save
                                        // button, with the same toasts and the same guard release.
                                        try {
                                            val imagePath = downloadImageToCache(context, serviceQrUrl)
                                            if (imagePath.isBlank()) {
                                                Uni.showFailToast("下载失败")
                                            } else {
                                                Uni.saveImageToPhotosAlbum(
                                                    filePath = imagePath,
                                                    success = {
                                                        Uni.showSuccessToast("下载成功")
                                                    },
                                                    fail = {
                                                        Uni.showFailToast("保存失败")
                                                    }
                                                )
                                            }
                                        } catch (e: Exception) {
                                            Uni.showFailToast("保存失败")
                                        } finally {
                                            saving = false
                                        }
                                    }
                                }
                            ),
                        placeholder = painterResource(id = R.drawable.empty),
                        error = painterResource(id = R.drawable.empty),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }

}

/**
 * Downloads a URL into the app cache on the IO dispatcher and returns the file's absolute path. It
 * returns an empty string on a non-200 status or on any exception, so callers only need to check
 * for a blank result.
 */
private suspend fun downloadImageToCache(context: Context, imageUrl: String): String {
    return withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                // Allows 15 seconds to connect and 20 seconds between reads.
                connectTimeout = 15000
                readTimeout = 20000
                requestMethod = "GET"
            }
            // Only an exact 200 counts as success; any other status, including other 2xx codes,
            // yields an empty path.
            if (connection.responseCode != 200) return@withContext ""

            // The millisecond timestamp gives each save its own file name instead of overwriting
            // an earlier download.
            val targetFile = File(context.cacheDir, "wx_service_${System.currentTimeMillis()}.png")
            // `use` closes both streams whether or not the copy finishes, and an exception here
            // falls through to the empty-string result.
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            targetFile.absolutePath
        } catch (e: Exception) {
            ""
        } finally {
            // Runs on every path, including the early return for a bad status and the exception
            // path.
            connection?.disconnect()
        }
    }
}

/**
 * Converts a loosely typed value into a string-keyed map, or returns null if it cannot. Map keys
 * are turned into strings with `toString`; if two keys give the same string, the last one wins. A
 * String is parsed as a JSON object, so text that is not a JSON object, such as "[1]", gives null
 * through `runCatching`. Any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}
