/*
 * Decodes the captured photo from its uri through decodePosterBitmap, forwarding the fallback
 * rotation and always setting dropFrontSideTiltQuadrantTurn to true.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import android.content.Context
import android.graphics.Bitmap
import cn.valrorio.core.utils.Logger

internal suspend fun decodePhoto(
    context: Context,
    photoUri: String,
    logger: Logger,
    fallbackRotationDegrees: Int
): Bitmap {
    return decodePosterBitmap(
        context = context,
        uri = photoUri,
        logger = logger,
        fallbackRotationDegrees = fallbackRotationDegrees,
        dropFrontSideTiltQuadrantTurn = true
    )
}
