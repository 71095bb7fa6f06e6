package cn.valrorio.common.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

internal class WheelItemGraphicsLayer(private val wheelOffset: Float) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Tilt, fade and shrink all grow with distance from center; at offset 1 alpha is 0.42 and
        // scale 0.86.
        graphicsLayer.rotationX = -wheelOffset * 38f
        graphicsLayer.cameraDistance = graphicsLayer.density * 14f
        graphicsLayer.alpha = 1f - abs(wheelOffset) * 0.58000004f
        val scale = 1f - abs(wheelOffset) * 0.13999999f
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
