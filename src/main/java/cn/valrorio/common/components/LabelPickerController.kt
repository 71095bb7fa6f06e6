/*
 * Open and close are replaceable lambdas that do nothing until assigned, and visibility is tracked
 * separately.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.mutableStateOf

/**
 * 用于从外部控制 LabelPicker 的打开与关闭。
 */
class LabelPickerController {
    /**
     * This is Compose state, so composables that read isVisible recompose when setVisible changes
     * it.
     */
    private val isVisibleState = mutableStateOf(false)

    val isVisible: Boolean
        get() = isVisibleState.value

    internal fun setVisible(visible: Boolean) {
        isVisibleState.value = visible
    }

    var open: (LabelPickerOptions) -> Unit = {}

    /**
     * 关闭当前已打开的 LabelPicker。
     */
    var close: () -> Unit = {}
}
