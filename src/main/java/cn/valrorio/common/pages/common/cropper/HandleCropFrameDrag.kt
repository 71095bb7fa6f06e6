/*
 * Tracks one pointer gesture over the crop canvas: a press picks a drag mode from where it lands
 * on the current frame, then each pressed move is run through updateCropFrame and reported live.
 * The dragging flag is raised once a mode is found and lowered when the loop ends. Only if at
 * least one move was handled does the commit callback get the final frame together with a frame
 * resolved for the target crop size.
 */
package cn.valrorio.common.pages.common.cropper

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 裁剪框拖动。
 * 按下位置命中裁剪框时按对应模式拖动，松手后若有移动则提交裁剪框。
 */
internal suspend fun AwaitPointerEventScope.handleCropFrameDrag(
    cornerTouchSizePx: Float,
    minFrameSizePx: Float,
    cropAspectRatio: Float,
    cropWidth: Int,
    cropHeight: Int,
    latestCropFrame: State<CropFrame?>,
    isCropFrameDragging: MutableState<Boolean>,
    latestOnCropFrameChanged: State<(CropFrame?) -> Unit>,
    latestOnCropFrameCommitted: State<(CropFrame?, CropFrame?) -> Unit>
) {
    val down = awaitFirstDown()
    // With no frame yet there is nothing to drag, and the press is left unconsumed.
    val currentFrame = latestCropFrame.value ?: return
    // A press that hits no drag area also returns unconsumed, so other gesture handlers still
    // receive it.
    val mode = resolveCropDragMode(down.position, currentFrame, cornerTouchSizePx) ?: return
    down.consume()
    isCropFrameDragging.value = true

    // Each update builds on the previous result, not on the frame read at press time.
    var activeFrame = currentFrame
    var moved = false
    while (true) {
        val event = awaitPointerEvent()
        // The drag ends if the tracked pointer no longer appears in the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.pressed) {
            activeFrame = updateCropFrame(
                current = activeFrame,
                mode = mode,
                touch = change.position,
                canvasWidth = size.width,
                canvasHeight = size.height,
                minFrameSize = minFrameSizePx,
                aspectRatio = cropAspectRatio
            )
            latestOnCropFrameChanged.value.invoke(activeFrame)
            change.consume()
            // Set on any event where the pointer is still pressed, even if its position did not
            // change.
            moved = true
        }
        // 所有触点都抬起后结束拖动
        if (event.changes.none { it.pressed }) {
            break
        }
    }
    isCropFrameDragging.value = false

    if (!moved) {
        return
    }
    val imageFrame = resolveCropFrame(
        canvasWidth = size.width,
        canvasHeight = size.height,
        targetWidth = cropWidth,
        targetHeight = cropHeight
    )
    latestOnCropFrameCommitted.value.invoke(activeFrame, imageFrame)
}
