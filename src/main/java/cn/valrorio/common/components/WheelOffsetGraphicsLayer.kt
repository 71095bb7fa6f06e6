/*
 * Tilts, fades and shrinks a row according to its wheel offset. At offset 1 the row rotates -38
 * degrees, with alpha 0.42 and scale 0.86; at offset 0 it stays flat, opaque and full size.
 */
package cn.valrorio.common.components

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class WheelOffsetGraphicsLayer(
    private val wheelOffset: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.rotationX = -wheelOffset * 38f
        graphicsLayer.cameraDistance = 14f * graphicsLayer.density
        graphicsLayer.alpha = 1f - kotlin.math.abs(wheelOffset) * 0.58000004f
        val scale = 1f - kotlin.math.abs(wheelOffset) * 0.13999999f
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
    }
}
