/*
 * Reads the current code position and camera side at export time and passes them, with both
 * bitmaps and the layout, to exportTakephotoPoster, returning its path string; the photo is
 * flipped only when the front camera was used.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun composePhotoPath(
    context: Context,
    photo: Bitmap,
    qrcode: Bitmap,
    layout: PosterTakephotoLayout,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
    cameraSide: MutableState<CameraSide>
): String {
    return exportTakephotoPoster(
        context = context,
        photo = photo,
        qrcode = qrcode,
        layout = layout,
        codeLeftDp = codeX.floatValue,
        codeTopDp = codeY.floatValue,
        flipPhoto = cameraSide.value == CameraSide.Front
    )
}
