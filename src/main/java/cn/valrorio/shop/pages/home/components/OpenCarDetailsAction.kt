/*
 * Turns openCarDetails into a one-argument car callback by binding the state, status, scope, list
 * state and navigation callback at construction.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

internal class OpenCarDetailsAction(
    private val car: ShopCar,
    private val state: ShopCarsState,
    private val status: String,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
) : (ShopCar) -> Unit {
    /**
     * Opens the car given to the constructor; the argument passed to invoke is not used.
     */
    override fun invoke(it: ShopCar) {
        openCarDetails(state, status, scope, listState, onNavigate, car)
    }
}
