package cn.valrorio.common.pages.common.image_preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

@Composable
private fun TextButtonText(
    text: String,
    fontSize: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = Color.White,
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun ImagePreviewBottomBar(
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RotateButton(reverse = true, onClick = onRotateLeft)
        // Fixed 60dp spacer keeps the two rotate buttons apart; its 1dp height does not affect the
        // row.
        Box(modifier = Modifier.size(60.dp, 1.dp))
        RotateButton(reverse = false, onClick = onRotateRight)
    }
}

@Composable
private fun RotateButton(
    reverse: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(58.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.img_edit_reset),
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .graphicsLayer { rotationZ = if (reverse) 180f else 0f }
        )
    }
}

/**
 * Performs blocking network I/O, so it must not be called on the main thread.
 */
internal fun resolveImagePreviewDisplayInfo(
    url: String,
    targetWidth: Float,
    maxHeight: Float
): ImagePreviewDisplayInfo {
    val normalizedUrl = url.trim()
    if (normalizedUrl.isBlank()) {
        return ImagePreviewDisplayInfo("", false)
    }
    // Only http and https URLs can be queried; other strings such as local paths pass through
    // trimmed and never count as long images.
    if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
        return ImagePreviewDisplayInfo(normalizedUrl, false)
    }

    // A URL that already carries an OSS style is returned unchanged with no network call, because
    // appending another query would be appended after the existing one.
    if (normalizedUrl.contains("?x-oss-process=style/")) {
        return ImagePreviewDisplayInfo(normalizedUrl, false)
    }

    return try {
        // Ask OSS for the image's file size and dimensions.
        val infoUrl = "$normalizedUrl?x-oss-process=image/info"
        val connection = URL(infoUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.instanceFollowRedirects = true

            val statusCode = connection.responseCode
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(responseBody)
                // Missing or non-numeric fields default to zero rather than failing the whole
                // lookup.
                val fileSize = json.optJSONObject("FileSize")?.optString("value")?.toLongOrNull() ?: 0L
                val imageWidth = json.optJSONObject("ImageWidth")?.optString("value")?.toFloatOrNull() ?: 0f
                val imageHeight = json.optJSONObject("ImageHeight")?.optString("value")?.toFloatOrNull() ?: 0f
                // Width is scaled to targetWidth and height follows the same ratio, e.g. a
                // 1000x3000 image at targetWidth 500 gives ratio 2 and scaledHeight 1500; with a
                // zero or missing width the height stays 0, so the image is never treated as long.
                val scaledHeight = if (imageWidth > 0f && targetWidth > 0f) {
                    val aspectRatio = imageWidth / targetWidth
                    imageHeight / aspectRatio
                } else {
                    0f
                }
                // A maxHeight of zero or less turns long-image detection off, so every successful
                // lookup takes the compressed URL.
                val longImageCandidate = scaledHeight > maxHeight && maxHeight > 0f
                ImagePreviewDisplayInfo(
                    if (longImageCandidate) {
                        buildDisplayUrl(normalizedUrl)
                    } else {
                        buildCompressedDisplayUrl(normalizedUrl, fileSize)
                    },
                    longImageCandidate
                )
            } else {
                // A non-200 reply still yields a display URL, just without size data or long-image
                // detection.
                ImagePreviewDisplayInfo(buildDisplayUrl(normalizedUrl), false)
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Any failure, including a malformed URL, network timeout or unparsable JSON, falls back
        // to the plain display URL, so this function does not throw an Exception.
        ImagePreviewDisplayInfo(buildDisplayUrl(normalizedUrl), false)
    }
}
