/*
 * Wraps openWholesaleDatePicker as a no-argument callback that captures the label picker and the
 * price keyboard controller, along with route, navigation, bill and loading state. It is the only
 * action here whose latestOnNavigate holds a non-nullable function, so the handler it forwards is
 * never null.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.LabelPickerController

/** Opens the wholesale date picker. */
internal class OpenWholesaleDatePickerAction(
    private val labelPickerController: LabelPickerController,
    private val priceKeyboardController: KeyboardCustomController,
    private val activeCursor: MutableState<Int>,
    private val routeState: MutableState<PriceRouteState>,
    private val navigatingToChild: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val bill: MutableState<PriceBillData>,
    private val pageCacheKey: String,
    private val isLoaded: MutableState<Boolean>,
    private val isDirty: MutableState<Boolean>,
) : () -> Unit {
    /**
     * All ten arguments are fixed at construction, and the callee reads the current contents of
     * the state holders.
     */
    override fun invoke() {
        openWholesaleDatePicker(
            labelPickerController,
            priceKeyboardController,
            activeCursor,
            routeState,
            navigatingToChild,
            latestOnNavigate,
            bill,
            pageCacheKey,
            isLoaded,
            isDirty,
        )
    }
}
