/*
 * Holds the open and close callbacks bound by SelectBoth, plus a blink counter:
 * triggerAdjustmentBlink bumps the version once per run, finishAdjustmentBlink ends that run, and
 * clearAdjustmentBlink resets both.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.mutableIntStateOf

/**
 * 下拉框命令式控制器。
 */
class SelectBothController {
    /** 由 [SelectBoth] 内部绑定，外部一般不要直接调用。 */
    var open: (SelectBothOpenParams) -> Unit = {}

    /** 由 [SelectBoth] 内部绑定，外部一般不要直接调用。 */
    var close: () -> Unit = {}

    private val adjustmentBlinkVersionState = mutableIntStateOf(0)

    private var adjustmentBlinkRunning = false

    var adjustmentBlinkVersion: Int
        get() = adjustmentBlinkVersionState.intValue
        private set(value) {
            adjustmentBlinkVersionState.intValue = value
        }

    fun triggerAdjustmentBlink() {
        if (adjustmentBlinkRunning) return
        adjustmentBlinkRunning = true
        // Wraps to 1 rather than 0, so a new run never shows the cleared value 0.
        adjustmentBlinkVersion = if (adjustmentBlinkVersion == Int.MAX_VALUE) {
            1
        } else {
            adjustmentBlinkVersion + 1
        }
    }

    fun clearAdjustmentBlink() {
        adjustmentBlinkRunning = false
        adjustmentBlinkVersion = 0
    }

    /**
     * A stale version from before a later trigger or clear leaves the running flag untouched.
     */
    internal fun finishAdjustmentBlink(version: Int) {
        if (adjustmentBlinkVersion == version) {
            adjustmentBlinkRunning = false
        }
    }
}
