/*
 * Holds a center action dialog's text, items, styling and callbacks; onResult has no default, so
 * callers must pass it, even as null.
 */
package cn.valrorio.common.utils

import androidx.compose.ui.graphics.Color

data class UniCenterActionDialogData(
    val title: String,
    val content: String,
    val itemList: List<String>,
    val itemColor: Color? = null,
    val showClose: Boolean = true,
    val onFail: ((UniError) -> Unit)? = null,
    val onComplete: (() -> Unit)? = null,
    val onResult: ((UniShowCenterActionDialogResult) -> Unit)?
)
