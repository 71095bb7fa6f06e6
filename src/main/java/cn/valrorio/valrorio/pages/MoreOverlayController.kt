/*
 * Holds Compose state for an overlay: whether it is visible and the horizontal center of its
 * anchor. Both setters are private, so changes go only through these methods.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class MoreOverlayController {
    var visible by mutableStateOf(false)
        private set

    /**
     * Stays NaN until a finite position is reported, so NaN means no anchor has been set.
     */
    var anchorCenterX by mutableFloatStateOf(Float.NaN)
        private set

    fun show() {
        visible = true
    }

    fun hide() {
        visible = false
    }

    fun updateVisible(value: Boolean) {
        visible = value
    }

    // Ignores NaN and infinite positions
    fun updateAnchorCenterX(value: Float) {
        if (value.isFinite()) {
            anchorCenterX = value
        }
    }
}
