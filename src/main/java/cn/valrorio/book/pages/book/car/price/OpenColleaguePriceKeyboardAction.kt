/*
 * Wraps openColleaguePriceKeyboard as a no-argument callback: the constructor captures the state
 * holders and controllers, and each call forwards them unchanged.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.KeyboardCustomController

/** Opens the keyboard for the colleague price. */
internal class OpenColleaguePriceKeyboardAction(
    private val routeState: MutableState<PriceRouteState>,
    private val navigatingToChild: MutableState<Boolean>,
    private val latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)?>,
    private val bill: MutableState<PriceBillData>,
    private val pageCacheKey: String,
    private val isLoaded: MutableState<Boolean>,
    private val isDirty: MutableState<Boolean>,
    private val priceKeyboardController: KeyboardCustomController,
    private val activeCursor: MutableState<Int>,
) : () -> Unit {
    /**
     * The State objects are held, not their values, so each call passes whatever the route, bill
     * and flags contain at that moment.
     */
    override fun invoke() {
        // Arguments are positional, and navigatingToChild, isLoaded and isDirty share one type, so
        // swapping two of them would still compile.
        openColleaguePriceKeyboard(
            routeState,
            navigatingToChild,
            latestOnNavigate,
            bill,
            pageCacheKey,
            isLoaded,
            isDirty,
            priceKeyboardController,
            activeCursor,
        )
    }
}
