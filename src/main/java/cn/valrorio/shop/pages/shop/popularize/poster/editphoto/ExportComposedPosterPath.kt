/*
 * Exports the poster with the qrcode laid over the source image, reading the dp position from
 * state and the mirror flag from params, and returns the resulting String or null.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableFloatState

import kotlin.jvm.internal.Ref

internal fun exportComposedPosterPath(
    context: Context,
    sourceBitmap: Bitmap,
    qrBitmap: Ref.ObjectRef<Bitmap?>,
    layout: PosterEditLayout,
    params: PosterEditParams,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
): String? = exportComposedPoster(
    context = context,
    sourceBitmap = sourceBitmap,
    qrcodeBitmap = qrBitmap.element,
    layout = layout,
    codeXDp = codeX.readCodeX(),
    codeYDp = codeY.readCodeY(),
    mirror = params.mirror,
)
