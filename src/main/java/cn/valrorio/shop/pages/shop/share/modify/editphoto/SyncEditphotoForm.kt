/*
 * Stores each layout. For a valid layout it also clamps the code position into that layout and
 * marks the form initialized.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private suspend fun syncEditphotoForm(
    layout: ModifyEditphotoLayout,
    latestLayout: MutableState<ModifyEditphotoLayout?>,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
    formInitialized: MutableState<Boolean>,
) {
    setLatestLayout(latestLayout, layout)
    // An invalid layout is still stored but changes nothing else.
    if (!layout.valid) return
    setCodeX(codeX, clampCodeX(readCodeX(codeX), layout))
    setCodeY(codeY, clampCodeY(readCodeY(codeY), layout))
    setFormInitialized(formInitialized, true)
}
