/*
 * Lets the user drag a point inside a touch area and reports where it ends up. Dragging works only
 * when it is enabled and the item status is one of the two listed values. Each move converts the
 * pixel delta to dp, adds it to a running position, clamps it to the area and writes it into the
 * shared point state. The callback runs once, on drag end or cancel, with the final position.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

// 拖动时把点限制在触控区域内，拖动结束或取消时把坐标回传给上层
internal class PanelPartPointerHandler(
    private val pointDragEnabled: Boolean,
    private val state: DetectionDetailsState,
    localPointXDelegate: MutableState<Double>,
    localPointYDelegate: MutableState<Double>,
    latestOnPointChangeDelegate: State<(Double, Double) -> Unit>,
    private val density: Density,
    private val touchWidth: Double,
    private val pointSize: Double,
    private val touchHeight: Double,
) : PointerInputEventHandler {

    private var localPointX: Double by localPointXDelegate
    private var localPointY: Double by localPointYDelegate
    /**
     * This reads the State on each call, so a callback replaced during a gesture is still the one
     * that runs.
     */
    private val onPointChange: (Double, Double) -> Unit by latestOnPointChangeDelegate

    override suspend fun PointerInputScope.invoke() {
        if (pointDragEnabled && (state.item.status == "轻微" || state.item.status == "严重")) {
            // These start values are reset in onDragStart from the current point, so a position
            // set elsewhere between drags is picked up.
            val dragX = Ref.DoubleRef().apply { element = localPointX }
            val dragY = Ref.DoubleRef().apply { element = localPointY }
            detectDragGestures(onDragStart = { offset ->
                dragX.element = localPointX
                dragY.element = localPointY
            }, onDragEnd = {
                onPointChange(dragX.element, dragY.element)
            }, onDragCancel = {
                onPointChange(dragX.element, dragY.element)
            }) { change, dragAmount ->
                change.consume()
                val deltaXDp = with(density) { dragAmount.x.toDp().value.toDouble() }
                val deltaYDp = with(density) { dragAmount.y.toDp().value.toDouble() }

                // The clamp keeps the whole point inside the area, for example with width 300 and
                // size 20, 290 plus 15 becomes 280.
                dragX.element =
                    (dragX.element + deltaXDp).coerceIn(0.0, touchWidth - pointSize)
                dragY.element =
                    (dragY.element + deltaYDp).coerceIn(0.0, touchHeight - pointSize)
                localPointX = dragX.element
                localPointY = dragY.element
            }
        }
    }
}
