package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.launch

@Composable
fun ShareShopMutiComponent(
    controller: ShareShopMutiController = ShareShopMutiController(),
    shop: Shop? = null,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",
    carsStatus: String = "库存",
    initialCarsParams: ShopCarQueryParams = ShopCarQueryParams(),
    initialCarsStoreId: Long = 0L,
    replaceCarsFilterOnEntry: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Rebuilt from the controller's cache whenever the controller, entry flag, initial filter or
    // store id changes. The car list is never restored and always starts empty.
    val state = remember(controller, replaceCarsFilterOnEntry, initialCarsParams, initialCarsStoreId) {
        ShareShopMutiState().apply {
            initialized = controller.cachedInitialized
            currentShop = controller.cachedCurrentShop
            introduce = controller.cachedIntroduce
            fuzzyIndex = controller.cachedFuzzyIndex
            shopTitle = controller.cachedShopTitle
            carList = emptyList()
            carsParams = controller.cachedCarsParams
            lastShopId = controller.cachedLastShopId

            if (replaceCarsFilterOnEntry) {
                // An entry filter replaces the cached one and restarts at page 1.
                carsParams = initialCarsParams.copy(pageNumber = 1)
                // A non-positive store id falls back to the current store.
                lastShopId = initialCarsStoreId.takeIf { it > 0 } ?: shopService.getStoreId()
                // Written back at once so the cache matches the replaced filter before any
                // dispose.
                controller.cachedCarsParams = carsParams
                controller.cachedLastShopId = lastShopId
            }
        }
    }

    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        onDispose {
            // Saving on dispose lets a later composition with the same controller restore this
            // state.
            cacheState(controller, state)
        }
    }

    // Keyed on the store id only, so a language change does not reload.
    LaunchedEffect(shop?.storeId) {
        reload(shop, state, shareLanguageCode, controller)
    }

    LaunchedEffect(shareLanguageCode) {
        updateDefaultShopTitleIfNeeded(state, shareLanguageCode)
        cacheState(controller, state)
    }

    val storeId = getStoreId(state, shop)

    ShareShopMutiContent(
        state,
        storeId,
        carsStatus,
        modifier,
        {
            state.shopTitle = it
            cacheState(controller, state)
        },
        { index ->
            state.fuzzyIndex = index
            // Tied to this composition's scope, so leaving cancels the reload.
            scope.launch {
                reload(shop, state, shareLanguageCode, controller)
            }
        },
        { code -> modifyIntroduce(onNavigate, state, shop, code) },
        { onPrice(state, controller) },
        { onShop(state, onNavigate) },
        { updateCars(state, shareLanguageCode, controller, it) },
        {
            state.carsParams = it
            cacheState(controller, state)
        },
        onNavigate
    )
}
