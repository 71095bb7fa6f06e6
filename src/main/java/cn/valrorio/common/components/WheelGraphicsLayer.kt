/*
 * Tilts, fades and shrinks an item by its wheel offset: an offset of 1 gives rotationX -32
 * degrees, alpha 0.48 and a scale of about 0.88, while 0 leaves it unchanged.
 */
package cn.valrorio.common.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

internal class WheelGraphicsLayer(
    val wheelOffset: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.rotationX = -wheelOffset * 32.0f
        graphicsLayer.cameraDistance = graphicsLayer.density * 14.0f
        graphicsLayer.alpha = 1.0f - abs(wheelOffset) * 0.52f
        graphicsLayer.scaleX = 1.0f - abs(wheelOffset) * 0.120000005f
        graphicsLayer.scaleY = 1.0f - abs(wheelOffset) * 0.120000005f
    }
}
