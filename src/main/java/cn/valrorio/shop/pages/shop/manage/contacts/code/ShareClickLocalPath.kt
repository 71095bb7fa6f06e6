/*
 * Routes the share action through exportPoster with unchanged arguments, exactly as the save
 * action does, returning the same String result.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.code

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

private fun shareClickLocalPath(
    context: Context,
    logger: Logger,
    shop: androidx.compose.runtime.MutableState<Shop?>,
    qrBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
): String {
    return exportPoster(context, logger, shop, qrBitmap)
}
