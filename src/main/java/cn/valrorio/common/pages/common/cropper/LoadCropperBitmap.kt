/*
 * Reads the current image URL from the state and decodes it, returning whatever decodeBitmap
 * gives, which may be null.
 */
package cn.valrorio.common.pages.common.cropper

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/**
 * 按当前图片地址加载裁剪用的 Bitmap。
 */
internal suspend fun loadCropperBitmap(
    context: Context,
    imageUrl: MutableState<String>,
    logger: Logger
): Bitmap? {
    return decodeBitmap(context, readImageUrl(imageUrl), logger)
}
