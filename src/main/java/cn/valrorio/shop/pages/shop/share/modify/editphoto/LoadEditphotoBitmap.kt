/*
 * Decodes the edit-photo bitmap from the route's img value through decodeEditphotoBitmap, which
 * may return null.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.core.utils.Logger

private suspend fun loadEditphotoBitmap(
    context: Context,
    routeParams: ModifyEditphotoParams,
    logger: Logger,
): Bitmap? = decodeEditphotoBitmap(context = context, source = routeParams.img, logger = logger)
