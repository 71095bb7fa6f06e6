/*
 * A Compose indication factory that gives each interaction source its own PressBackgroundNode,
 * which uses the fixed color and shape and does all the drawing. As a data class it compares equal
 * by color and shape, so IndicationNodeFactory can reuse nodes when these two values have not
 * changed.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode

/**
 * Indication that draws a background in the given shape and color while pressed.
 */
internal data class PressBackgroundIndication(
    private val color: Color,
    private val shape: Shape,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return PressBackgroundNode(
            interactionSource = interactionSource,
            color = color,
            shape = shape
        )
    }
}
