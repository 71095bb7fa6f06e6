/*
 * Draws a colored shape behind content while any press is active, collecting press, release and
 * cancel events once attached. The handlers update shared flags and invalidate draw. draw() reads
 * these flags and records whether a pressed frame appeared, so a press that ends before any
 * pressed frame still shows the background for one frame.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Draws the pressed background for [PressBackgroundIndication].
 *
 * A press released before any pressed frame was drawn is still drawn for one frame.
 */
internal class PressBackgroundNode(
    private val interactionSource: InteractionSource,
    private val color: Color,
    private val shape: Shape,
) : Modifier.Node(), DrawModifierNode {
    /**
     * Presses not yet released or cancelled; the background stays until the last one ends.
     */
    private val activePresses = linkedSetOf<PressInteraction.Press>()
    private var drawReleasedPressOnce = false
    private var pressedFrameDrawn = false

    override fun onAttach() {
        // Runs in the node's coroutine scope, which Compose cancels on detach.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> onPress(interaction)
                    is PressInteraction.Release -> onRelease(interaction.press)
                    is PressInteraction.Cancel -> onRelease(interaction.press)
                }
            }
        }
    }

    override fun onDetach() {
        activePresses.clear()
        pressedFrameDrawn = false
        drawReleasedPressOnce = false
    }

    private fun onPress(press: PressInteraction.Press) {
        if (activePresses.isEmpty()) {
            pressedFrameDrawn = false
        }
        activePresses += press
        drawReleasedPressOnce = false
        invalidateDraw()
    }

    private fun onRelease(press: PressInteraction.Press) {
        activePresses -= press
        if (activePresses.isNotEmpty()) return
        // A press and release before the next frame leave pressedFrameDrawn false, so this turns
        // true and one frame still shows the background.
        drawReleasedPressOnce = !pressedFrameDrawn
        pressedFrameDrawn = false
        invalidateDraw()
    }

    override fun ContentDrawScope.draw() {
        val shouldDrawPress =
            activePresses.isNotEmpty() || drawReleasedPressOnce
        // Skipped at zero size, and drawn before drawContent so the content stays on top.
        if (shouldDrawPress && size != Size.Zero) {
            val outline = shape.createOutline(
                size = size,
                layoutDirection = layoutDirection,
                density = this,
            )
            drawOutline(
                outline = outline,
                color = color,
            )
        }
        drawContent()
        if (activePresses.isNotEmpty()) {
            pressedFrameDrawn = true
        } else if (drawReleasedPressOnce) {
            drawReleasedPressOnce = false
            invalidateDraw()
        }
    }
}
