/*
 * Builds a Coil request for tall images, remembered per context, URL and quality flag. High
 * quality loads the URL as given, at full screen width and a height kept under a bitmap byte
 * budget. Otherwise it loads longImageDisplayUrl at half screen width with the maximum height.
 */
package cn.valrorio.common.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

@Composable
fun rememberLongImageRequest(
    url: String,
    highQuality: Boolean = false,
): ImageRequest {
    val context = LocalContext.current
    return remember(context, url, highQuality) {
        val metrics = context.resources.displayMetrics
        // Upper bound for the decoded bitmap size in bytes (ARGB_8888, 4 bytes per pixel)
        val maxBitmapBytes = 80L * 1024 * 1024
        val maxHeightPixels = 32768
        val desiredWidth = if (highQuality) {
            metrics.widthPixels.coerceIn(360, 1440)
        } else {
            (metrics.widthPixels / 2).coerceIn(360, 720)
        }
        // Example: on a 1080px wide screen, width is 1080 and height is 83886080 / 4320 = 19418
        // rows. In low quality, width is 540.
        val desiredHeight = if (highQuality) {
            (maxBitmapBytes / (desiredWidth * 4L))
                .toInt()
                .coerceIn(1, maxHeightPixels)
        } else {
            maxHeightPixels
        }
        ImageRequest.Builder(context)
            .data(if (highQuality) url else longImageDisplayUrl(url, desiredWidth))
            .size(desiredWidth, desiredHeight)
            .scale(Scale.FIT)
            .precision(Precision.EXACT)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .allowHardware(false)
            .build()
    }
}
