/*
 * Packages openHallPriceKeyboard as a () -> Unit so it can be passed where a plain callback is
 * expected; every call forwards the same seven captured references.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardCustomController

/** Opens the keyboard for the hall price. */
internal class OpenHallPriceKeyboardAction(
    private val routeState: MutableState<PriceRouteState>,
    private val bill: MutableState<PriceBillData>,
    private val pageCacheKey: String,
    private val isLoaded: MutableState<Boolean>,
    private val isDirty: MutableState<Boolean>,
    private val priceKeyboardController: KeyboardCustomController,
    private val activeCursor: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The state objects are passed by reference, so the callee reads their current values, and
        // any write through them reaches every other holder of the same objects.
        openHallPriceKeyboard(
            routeState,
            bill,
            pageCacheKey,
            isLoaded,
            isDirty,
            priceKeyboardController,
            activeCursor,
        )
    }
}
