/*
 * Wraps unregisterShareSelectorCallback, with the stored id holder, as a no-argument () -> Unit.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import androidx.compose.runtime.MutableState

private class MileagerecordShareSelectorUnregister(
    private val shareSelectorCallbackIdDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        unregisterShareSelectorCallback(shareSelectorCallbackIdDelegate)
    }
}
