/*
 * Renders one car row of a paged list and starts loading the next page when the last loaded car is
 * composed. The row shares the loading flags, last-page flag, page number, store id and car list
 * states with loadCars by passing them along. The paging check reads isLastPage, loadingMore and
 * cars, so these states must stay current to avoid repeated requests.
 */
package cn.valrorio.msg.pages.msg.choose_car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

class IndexedItemContent(
    private val items: List<Any>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val isLastPage: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: Map<String, Any?>,
    private val storeId: MutableLongState,
    private val cars: MutableState<List<ShopCar>>,
    private val pageNum: MutableIntState
) {
    @Composable
    operator fun invoke(i: Int) {
        // The cast throws ClassCastException if an item is not a ShopCar, so items must hold only
        // cars.
        val car = items[i] as ShopCar
        ShopItem(
            car = car,
            actionText = "库存",
            onClick = { onNavigate.openServiceWithCar(it) }
        )
        // Reaching the last loaded car requests the next page.
        if (!isLastPage.value && i == cars.value.lastIndex && !loadingMore.value) {
            // Example: with 20 cars loaded and more pages left, composing item 19 while nothing is
            // loading starts the effect keyed on 20.
            val size = cars.value.size
            // Keying on the list size means recomposing the same last row does not launch again;
            // only a grown list gives a new key.
            LaunchedEffect(size) {
                loadCars(
                    scope = scope,
                    loading = loading,
                    loadingMore = loadingMore,
                    isLastPage = isLastPage,
                    route = route,
                    storeId = storeId,
                    cars = cars,
                    pageNum = pageNum,
                    reset = false
                )
            }
        }
    }
}
