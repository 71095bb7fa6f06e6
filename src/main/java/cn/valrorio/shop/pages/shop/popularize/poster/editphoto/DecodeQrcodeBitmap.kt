/*
 * Decodes a qrcode string into a bitmap through decodePosterBitmap; callers must handle a null
 * result.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.core.utils.Logger

internal fun decodeQrcodeBitmap(
    context: Context,
    qrcode: String,
    logger: Logger,
): Bitmap? = decodePosterBitmap(
    context = context,
    source = qrcode,
    logger = logger,
)
