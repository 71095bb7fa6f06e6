/*
 * Builds a back-press callback for the home root that, whenever invoked, forwards the book label
 * picker, the more overlay, the book date picker config and the last back-press time to
 * handleHomeRootBack.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerController

internal fun mainPageHomeRootBack(
    bookLabelPickerController: LabelPickerController,
    moreOverlayController: MoreOverlayController,
    bookDatePickerBothConfig: MutableState<DatePickerBothConfig?>,
    lastHomeBackPressedAt: MutableState<Long>
): () -> Unit = returnFun@{
    // The MutableState holders themselves are passed rather than their values, so every press acts
    // on current state.
    handleHomeRootBack(
        bookLabelPickerController,
        moreOverlayController,
        bookDatePickerBothConfig,
        lastHomeBackPressedAt
    )
}
