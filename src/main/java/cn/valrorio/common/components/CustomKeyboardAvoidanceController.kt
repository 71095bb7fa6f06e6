/*
 * Tracks which owner is showing a custom keyboard and which is showing a separate pan panel. It
 * exposes their visibility and heights as Compose state, so readers recompose when they change. A
 * hide call only takes effect for the owner that last showed, so a stale owner cannot clear a
 * newer one. Pan suppression holds while any owner in a set has requested it, and turning it on
 * clears the pan anchor. Competing pan anchors are settled by area.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class CustomKeyboardAvoidanceController {
    private var activeOwner: Any? = null
    private var activePanPanelOwner: Any? = null
    /**
     * Adding the same owner twice counts once, so suppression ends only when every distinct owner
     * has removed itself.
     */
    private val panSuppressionOwners: MutableSet<Any> = linkedSetOf()
    private var activePanPointerUptimeMillis = Long.MIN_VALUE
    private var activePanAreaPx = 0L

    var visible by mutableStateOf(false)
        private set
    var keyboardHeight by mutableStateOf(0.dp)
        private set
    internal var panVisible by mutableStateOf(false)
        private set
    internal var panKeyboardHeight by mutableStateOf(0.dp)
        private set
    internal var panSuppressed by mutableStateOf(false)
        private set
    internal var activePanOwner by mutableStateOf<Any?>(null)
        private set
    internal var panAnchorInWindowY by mutableStateOf(0f)
        private set

    fun show(owner: Any, height: Dp) {
        activeOwner = owner
        keyboardHeight = height
        visible = true
    }

    fun hide(owner: Any) {
        if (activeOwner != owner) return
        activeOwner = null
        keyboardHeight = 0.dp
        visible = false
    }

    internal fun showPanPanel(owner: Any, height: Dp) {
        activePanPanelOwner = owner
        panKeyboardHeight = height
        panVisible = true
    }

    internal fun hidePanPanel(owner: Any) {
        if (activePanPanelOwner != owner) return
        activePanPanelOwner = null
        panKeyboardHeight = 0.dp
        panVisible = false
    }

    internal fun setPanSuppressed(owner: Any, suppressed: Boolean) {
        if (suppressed) {
            panSuppressionOwners.add(owner)
        } else {
            panSuppressionOwners.remove(owner)
        }
        panSuppressed = panSuppressionOwners.isNotEmpty()
        // A pan that starts after suppression ends must register a fresh anchor.
        if (panSuppressed) {
            clearPanAnchor()
        }
    }

    internal fun registerPanAnchor(owner: Any, anchorInWindowY: Float, areaPx: Long, pointerUptimeMillis: Long) {
        // Within the same pointer event, a smaller area does not replace the current anchor.
        val shouldReplaceForActivePointer =
            pointerUptimeMillis == activePanPointerUptimeMillis && areaPx < activePanAreaPx
        // Example: an anchor at uptime 500 with area 2000 ignores a later 500/1000 call but
        // accepts 500/3000, and any call with a different uptime replaces it regardless of area.
        if (shouldReplaceForActivePointer) return

        activePanOwner = owner
        panAnchorInWindowY = anchorInWindowY
        activePanPointerUptimeMillis = pointerUptimeMillis
        activePanAreaPx = areaPx
    }

    internal fun registerFocusedPanAnchor(owner: Any, anchorInWindowY: Float, areaPx: Long) {
        // The same owner can always update its anchor. A different owner is rejected only when its
        // area is smaller, and the pointer uptime is left unchanged.
        if (activePanOwner !== owner && activePanOwner != null && areaPx < activePanAreaPx) return

        activePanOwner = owner
        panAnchorInWindowY = anchorInWindowY
        activePanAreaPx = areaPx
    }

    internal fun unregisterFocusedPanAnchor(owner: Any) {
        if (activePanOwner !== owner) return

        clearPanAnchor()
    }

    /**
     * Resetting the uptime and area lets the next registration of any size take over.
     */
    internal fun clearPanAnchor() {
        activePanOwner = null
        panAnchorInWindowY = 0f
        activePanPointerUptimeMillis = Long.MIN_VALUE
        activePanAreaPx = 0L
    }
}
