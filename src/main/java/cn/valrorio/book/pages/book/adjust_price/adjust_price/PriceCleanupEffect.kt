/*
 * Undoes the price screen's setup when its Compose effect is disposed. It closes all price inputs
 * through the keyboard controller and focus manager. It then detaches the car and route-transition
 * listeners using the ids stored here and resets the navigation pressed key and transition request
 * id.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.EventUtil

private class PriceCleanupEffect(
    private val carsSubscription: String,
    private val routeTransitionSubscription: String,
    private val priceKeyboardController: KeyboardCustomController,
    private val focusManager: FocusManager,
    private val activeCursor: MutableState<String>,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        closeAllPriceInputs(priceKeyboardController, focusManager, activeCursor)
        // Each id is removed from the same event name its field is named after.
        EventUtil.off("adjust-price.cars", carsSubscription)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
