/*
 * Suspending wrapper that decodes the photo at the given URI string into a Bitmap.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.core.utils.Logger

private suspend fun loadPhoto(
    context: Context,
    photoUri: String,
    logger: Logger
): Bitmap = decodeTakephotoBitmap(context, photoUri, logger)
