/*
 * Bridges Compose state to the poster exporter. It reads the current code offsets and camera side
 * from their state holders, and returns the path string that exportModifyTakephotoPoster produces.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * isFront is true only when the stored side is CameraSide.Front.
 */
private fun exportPosterPath(
    context: Context,
    photo: Bitmap,
    qrcode: Bitmap,
    layout: ShareModifyTakephotoLayout,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
    cameraSide: MutableState<CameraSide>
): String = exportModifyTakephotoPoster(
    context = context,
    photo = photo,
    qrcode = qrcode,
    layout = layout,
    codeX = readCodeX(codeX),
    codeY = readCodeY(codeY),
    isFront = readCameraSide(cameraSide) == CameraSide.Front
)
