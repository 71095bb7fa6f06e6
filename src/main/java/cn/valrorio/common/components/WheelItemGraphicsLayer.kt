package cn.valrorio.common.components

import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

// Tilts, fades and shrinks an item the further it sits from the wheel centre
internal class WheelItemGraphicsLayer(
    private val wheelOffset: Float
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.apply {
            // An offset of 1 tilts the item 32 degrees, and the sign sets the tilt direction.
            rotationX = -wheelOffset * 32f
            cameraDistance = 14f * density
            // At offset 1, alpha is 0.48 and scale 0.88; larger offsets keep shrinking.
            alpha = 1f - abs(wheelOffset) * 0.52f
            val scale = 1f - abs(wheelOffset) * 0.120000005f
            scaleX = scale
            scaleY = scale
        }
    }
}
