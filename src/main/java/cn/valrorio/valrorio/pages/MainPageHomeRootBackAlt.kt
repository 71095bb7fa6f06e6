/*
 * Builds the home-root back callback, delegating every invocation to handleHomeRootBack with the
 * same four captured objects.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerController

/**
 * The lambda holds on to the controllers and state holders it was given, so their current contents
 * are seen when it runs, not when it was built.
 */
internal fun mainPageHomeRootBackAlt(
    bookLabelPickerController: LabelPickerController,
    moreOverlayController: MoreOverlayController,
    bookDatePickerBothConfig: MutableState<DatePickerBothConfig?>,
    lastHomeBackPressedAt: MutableState<Long>
): () -> Unit = {
    handleHomeRootBack(
        bookLabelPickerController,
        moreOverlayController,
        bookDatePickerBothConfig,
        lastHomeBackPressedAt
    )
}
