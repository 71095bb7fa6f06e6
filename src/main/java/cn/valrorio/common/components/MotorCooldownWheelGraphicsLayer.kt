package cn.valrorio.common.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

// Tilts, fades and shrinks an item the further it is from the wheel center.
internal class MotorCooldownWheelGraphicsLayer(
    private val wheelOffset: Float,
) : (GraphicsLayerScope) -> Unit {
    /**
     * With wheelOffset 1, the item tilts 38 degrees, fades to 0.42 alpha and scales to 0.86.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.rotationX = -wheelOffset * 38f
        // Camera distance scales with density so the tilt looks the same on every screen.
        graphicsLayer.cameraDistance = graphicsLayer.density * 14f
        graphicsLayer.alpha = 1f - abs(wheelOffset) * 0.58000004f
        val scale = 1f - abs(wheelOffset) * 0.13999999f
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
