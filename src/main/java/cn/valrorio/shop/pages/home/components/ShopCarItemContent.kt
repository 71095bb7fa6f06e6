/*
 * Renders one car row of the shop list through ShopItem and links its three callbacks to the
 * action classes. On each recomposition it works out status flags and a pressed-key flag from the
 * shared state, then passes them to ShopItem by position.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

internal class ShopCarItemContent(
    private val status: String,
    private val state: ShopCarsState,
    private val shakeKey: String,
    private val displayCar: ShopCar,
    private val livingStatus: List<Boolean>,
    private val showSyncStatus: Boolean,
    private val showDouyin: Boolean,
    private val showKuaishou: Boolean,
    private val showWx: Boolean,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val car: ShopCar,
) {
    @Composable
    operator fun invoke() {
        // True only for the stock or sold status strings; z1 is computed the same way, and each
        // fills its own ShopItem parameter.
        val z = status == "库存" || status == "已售"
        val z1 = status == "库存" || status == "已售"
        // True when this row's shake key equals the state's navigationPressedKey, so only the
        // matching row sees it set.
        val areEqual = state.navigationPressedKey == shakeKey
        // Callbacks are remembered so they are only rebuilt when their captured values change
        val navigateToManager = remember(onNavigate) { NavigateToManagerAction(onNavigate) }
        // The car is part of the keys, so a new car rebuilds this callback; the other two
        // callbacks do not capture the car.
        val openCarDetails = remember(state, listState, status, scope, onNavigate, car) {
            OpenCarDetailsAction(car, state, status, scope, listState, onNavigate)
        }
        val shakeAndNavigate = remember(state, status, onNavigate) { ShakeAndNavigateAction(state, status, onNavigate) }
        // ShopItem arguments are positional, so their order must match its signature; 0, the false
        // values and 7.dp are the same for every row.
        ShopItem(
            displayCar, status, 0, false, false, false, false, livingStatus, showSyncStatus,
            showDouyin, showKuaishou, showWx, 7.dp, z, z1, areEqual,
            navigateToManager, openCarDetails, shakeAndNavigate,
        )
    }
}
