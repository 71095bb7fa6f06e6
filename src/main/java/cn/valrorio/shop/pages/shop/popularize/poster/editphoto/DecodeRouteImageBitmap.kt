/*
 * Decodes the route parameters' img source into a bitmap through decodePosterBitmap; callers must
 * accept a null result.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.content.Context
import android.graphics.Bitmap

import cn.valrorio.core.utils.Logger

internal fun decodeRouteImageBitmap(
    context: Context,
    routeParams: PosterEditParams,
    logger: Logger,
): Bitmap? = decodePosterBitmap(
    context = context,
    source = routeParams.img,
    logger = logger,
)
