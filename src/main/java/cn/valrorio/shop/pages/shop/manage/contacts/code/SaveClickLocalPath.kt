/*
 * Delegates the save action to exportPoster, passing the context, logger and shared shop and QR
 * bitmap states through unchanged, and returns its String.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

private fun saveClickLocalPath(
    context: Context,
    logger: Logger,
    shop: androidx.compose.runtime.MutableState<Shop?>,
    qrBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
): String {
    return exportPoster(context, logger, shop, qrBitmap)
}
