/*
 * Saves the cropped image and returns its path. It reads each piece of mutable cropper state
 * through its reader and passes those values to saveCroppedBitmap.
 */
package cn.valrorio.shop.pages.shop.share.modify.cropper

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/**
 * The output size comes from initialParams, not from the bitmap. With CropperParams defaults it is
 * 200 by 400. Canvas size, frame, scale and offsets are read once, at call time.
 */
private suspend fun cropperOutputPath(
    context: Context,
    currentBitmap: Bitmap,
    initialParams: CropperParams,
    canvasSize: MutableState<IntSize>,
    cropFrame: MutableState<CropFrame>,
    userScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): String = saveCroppedBitmap(
    context = context,
    bitmap = currentBitmap,
    outputWidth = initialParams.width,
    outputHeight = initialParams.height,
    canvasSize = readCanvasSize(canvasSize),
    cropFrame = readCropFrame(cropFrame),
    userScale = readUserScale(userScale),
    offsetX = readOffsetX(offsetX),
    offsetY = readOffsetY(offsetY),
)
