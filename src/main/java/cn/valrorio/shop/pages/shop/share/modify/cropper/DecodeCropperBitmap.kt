/*
 * Reads the current image URL from state and passes it to decodeBitmap, which returns the cropper
 * bitmap or null.
 */
package cn.valrorio.shop.pages.shop.share.modify.cropper

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private suspend fun decodeCropperBitmap(
    context: Context,
    imageUrlState: MutableState<String>,
    logger: Logger,
): Bitmap? = decodeBitmap(
    context = context,
    imageUrl = readImageUrl(imageUrlState),
    logger = logger,
)
