/*
 * Reads the qrcode source held in Compose state at call time and decodes it with
 * decodePosterBitmap; the bitmap may be null.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal fun decodeQrcodeSourceBitmap(
    context: Context,
    logger: Logger,
    qrcodeSource: MutableState<String>,
): Bitmap? = decodePosterBitmap(
    context = context,
    source = qrcodeSource.readQrcodeSource(),
    logger = logger,
)
