/*
 * Connects Compose pointer input to the crop frame's drag logic by running a CropperGestureBlock
 * for every gesture. The block gets fixed sizes and the aspect ratio, plus the frame, a dragging
 * flag and both callbacks as State holders. Because it gets holders rather than plain values, it
 * can read their current values whenever a gesture runs. The dragging flag is a MutableState
 * shared with whoever created this handler.
 */
package cn.valrorio.common.pages.common.cropper

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CropperGestureHandler(
    private val cornerTouchSizePx: Float,
    private val minFrameSizePx: Float,
    private val cropAspectRatio: Float,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val latestCropFrame: State<CropFrame>,
    private val isCropFrameDragging: MutableState<Boolean>,
    private val latestOnCropFrameChanged: State<((CropFrame) -> Unit)?>,
    private val latestOnCropFrameCommitted: State<((CropFrame, CropFrame) -> Unit)?>
) : PointerInputEventHandler {
    // 每一次手势都交给裁剪框的拖拽逻辑处理
    override suspend fun PointerInputScope.invoke() {
        // The block is built once per invoke call, and awaitEachGesture runs it again for each new
        // gesture while the pointer input scope stays active.
        awaitEachGesture(
            CropperGestureBlock(
                cornerTouchSizePx = cornerTouchSizePx,
                minFrameSizePx = minFrameSizePx,
                cropAspectRatio = cropAspectRatio,
                cropWidth = cropWidth,
                cropHeight = cropHeight,
                latestCropFrame = latestCropFrame,
                isCropFrameDragging = isCropFrameDragging,
                latestOnCropFrameChanged = latestOnCropFrameChanged,
                latestOnCropFrameCommitted = latestOnCropFrameCommitted
            )
        )
    }
}
