/*
 * Turns image data into a Coil request for Compose that is held across recompositions and capped
 * at a maximum width and height.
 */
package cn.valrorio.shop.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import cn.valrorio.common.utils.resizedImageDisplayUrl

import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision

/** 将图片数据转为 Coil [ImageRequest]：字符串 URL 先经 [resizedImageDisplayUrl] 处理，按最大宽高精确缩放，禁用内存缓存与硬件位图；data 为 null 时返回 null。 */
@Composable
fun safeAsyncImageModel(data: Any?, maxWidth: Int = 1024, maxHeight: Int = 1024): ImageRequest? {
    val context = LocalContext.current
    // The request is built again only when data, either bound or the context changes.
    return remember(data, maxWidth, maxHeight, context) {
        if (data == null) {
            null
        } else {
            // Only strings are rewritten; any other data type goes to Coil unchanged.
            val model = if (data is String) {
                resizedImageDisplayUrl(data, maxWidth, maxHeight)
            } else {
                data
            }
            // The same maxWidth and maxHeight limit both the string rewrite and the decode size.
            ImageRequest.Builder(context)
                .data(model)
                .size(maxWidth, maxHeight)
                .precision(Precision.EXACT)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .allowHardware(false)
                .build()
        }
    }
}
