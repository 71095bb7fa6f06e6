/*
 * Holds the settings for one modal dialog as an immutable value: its text, an optional hero image,
 * the cancel and confirm buttons, an optional text input with its limits, and callbacks for input
 * changes, failure, completion and the result.
 */
package cn.valrorio.common.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

/**
 * Eleven parameters have no default and must be passed each time, including the nullable maxLength
 * and onResult.
 */
data class UniModalData(
    val title: String,
    val subtitle: String = "",
    val content: String,
    val showClose: Boolean = false,
    val alarmStyle: Boolean = false,
    val style: UniModalStyle = UniModalStyle.Default,
    val heroImageResId: Int = 0,
    val heroText: String = "",
    val showCancel: Boolean,
    val cancelText: String,
    val confirmText: String,
    val cancelColor: Color? = null,
    val confirmColor: Color? = null,
    val editable: Boolean,
    val inputAutoGrow: Boolean = false,
    val inputAutoFocus: Boolean = false,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val placeholderText: String,
    val maxLength: Int?,
    val maskClosable: Boolean,
    val contentAlign: UniModalContentAlign,
    val deferCloseOnConfirm: Boolean = false,
    val closeRequestId: Long = 0L,
    val onInputChange: ((String) -> Unit)? = null,
    val onFail: ((UniError) -> Unit)? = null,
    val onComplete: (() -> Unit)? = null,
    val onResult: ((UniShowModalResult) -> Unit)?,
)
