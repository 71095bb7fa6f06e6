/*
 * Drives a Compose share tab whose UI state lives in a ShareShopMutiState and is copied into the
 * controller's cached fields after each change made here, so a later composition with the same
 * controller restores the shop, title, introduce, fuzzy index and filter. On entry the state is
 * rebuilt from that cache, the effects bind the controller's reload and share actions, and a
 * store-keyed effect runs reload, which resets the tab when the store changes. The share title is
 * generated from the car count and language and regenerated when cars or language change, unless
 * the user has set their own. The server helpers post on the IO dispatcher.
 */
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
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the tab; outside callers reach it through the controller, and navigation is passed out
 * through onNavigate.
 */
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
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // The state is rebuilt only when the controller or the entry filter inputs change, so ordinary
    // recompositions keep it.
    val state = remember(controller, replaceCarsFilterOnEntry, initialCarsParams, initialCarsStoreId) {
        ShareShopMutiState().apply {
            initialized = controller.cachedInitialized
            currentShop = controller.cachedCurrentShop
            introduce = controller.cachedIntroduce
            fuzzyIndex = controller.cachedFuzzyIndex
            shopTitle = controller.cachedShopTitle
            // The cached car list is not restored; a fresh list arrives through the updateCars
            // callback handed to the content.
            carList = emptyList()
            carsParams = controller.cachedCarsParams
            lastShopId = controller.cachedLastShopId

            if (replaceCarsFilterOnEntry) {
                // The entry filter always starts on the first page, whatever page the caller
                // passed.
                carsParams = initialCarsParams.copy(pageIndex = 1)
                // A non-positive store id falls back to the current store.
                lastShopId = initialCarsStoreId.takeIf { it > 0 } ?: shopService.getStoreId()
                // Written straight back so the controller agrees with the new filter before any
                // effect runs.
                controller.cachedCarsParams = carsParams
                controller.cachedLastShopId = lastShopId
            }
        }
    }

    // The page's share buttons and tab reloads reach this tab through the controller; the actions
    // are bound again whenever a captured value changes.
    DisposableEffect(controller, state, shop, shareName, shareLanguageCode) {
        // The previous binding's dispose may have cached an older state, so the cache is brought
        // back in step with this one.
        cacheState(controller, state)
        // The lambda captures the shop, language and state of this binding, which is why those
        // values are the effect's keys.
        controller.reload = { scope.launch { reload(shop, state, shareLanguageCode, controller) } }
        controller.toShare = { action ->
            // Without a shop there is nothing to share.
            (state.currentShop ?: shop)?.let { scope.launch(block = shareTask(action, state, scope, shareLanguageCode, shareName, it)) }
        }
        // Caches the final state and swaps in no-op actions, so calls made after the tab leaves do
        // nothing.
        onDispose {
            cacheState(controller, state)
            controller.reload = {}
            controller.toShare = {}
        }
    }

    // Keyed on the store id, not the Shop object, so a new Shop with the same id does not reload;
    // it also runs once on first composition.
    LaunchedEffect(shop?.storeId) {
        reload(shop, state, shareLanguageCode, controller)
    }

    // Also runs on first composition; only a generated title is rewritten in the new language, and
    // a custom one is kept.
    LaunchedEffect(shareLanguageCode) {
        updateDefaultShopTitleIfNeeded(state, shareLanguageCode)
        cacheState(controller, state)
    }

    // When no shop has a positive store id, this falls back to the service's store id.
    val storeId = getStoreId(state, shop)

    ShareShopMutiContent(
        state,
        storeId,
        carsStatus,
        modifier,
        {
            // A title typed by the user survives later car and language changes unless it matches
            // the default patterns.
            state.shopTitle = it
            cacheState(controller, state)
        },
        // Without a shop there is no custom introduce to apply.
        { index -> (state.currentShop ?: shop)?.let { scope.launch(block = setIntroduceTask(index, state, it, shareLanguageCode, controller)) } },
        { code -> state.modifyIntroduce(onNavigate, shop, code) },
        { state.onPrice(controller) },
        { state.onShop(onNavigate) },
        { updateCars(state, shareLanguageCode, controller, it) },
        {
            state.carsParams = it
            cacheState(controller, state)
        },
        onNavigate
    )
}

private val logger = Logger("ShareShopMuti")

/**
 * Has the same signature as onNavigate and ignores both arguments.
 */
fun noopCallback(unusedKey: String, unusedMap: Map<String, Any?>) = Unit

/**
 * Copies all eight state fields, including the car list, which the entry code does not read back.
 */
internal fun cacheState(controller: ShareShopMutiController, state: ShareShopMutiState) {
    controller.cachedInitialized = state.initialized
    controller.cachedCurrentShop = state.currentShop
    controller.cachedIntroduce = state.introduce
    controller.cachedFuzzyIndex = state.fuzzyIndex
    controller.cachedShopTitle = state.shopTitle
    controller.cachedCarList = state.carList
    controller.cachedCarsParams = state.carsParams
    controller.cachedLastShopId = state.lastShopId
}

private fun defaultShopTitleForLanguage(state: ShareShopMutiState, language: String, count: Int): String =
    if (language == "en") {
        "I recommend $count cars for you to check out"
    } else {
        "${state.currentShop?.uinfo?.nickname.orEmpty()}向您推荐${count}辆精选好车欢迎选购。【${state.currentShop?.storeName.orEmpty()}】"
    }

private fun defaultShopTitle(language: String, state: ShareShopMutiState, count: Int): String =
    defaultShopTitleForLanguage(state, language, count)

// A title counts as default when it is blank or looks like a generated one in either language.
private fun isDefaultShopTitle(state: ShareShopMutiState, title: String): Boolean {
    if (title.isBlank()) return true
    val zhTitle = defaultShopTitleForLanguage(state, "zh", state.carList.size)
    val enTitle = defaultShopTitleForLanguage(state, "en", state.carList.size)
    return title == zhTitle ||
        title == enTitle ||
        (title.startsWith("I recommend ") && title.endsWith(" cars for you to check out")) ||
        (title.contains("向您推荐") && title.contains("辆精选好车欢迎选购"))
}

private fun updateDefaultShopTitleIfNeeded(state: ShareShopMutiState, language: String) {
    if (isDefaultShopTitle(state, state.shopTitle)) {
        state.shopTitle = defaultShopTitle(language, state, state.carList.size)
    }
}

/**
 * A non-null currentShop wins even when its id is 0, in which case the shop argument is skipped
 * and the service id is used.
 */
internal fun getStoreId(state: ShareShopMutiState, shop: Shop?): Long =
    (state.currentShop ?: shop)?.storeId?.toLong()?.takeIf { it > 0L } ?: getShopService().getStoreId()

private fun initIntroduce(state: ShareShopMutiState) {
    state.introduce = "新到车辆！欢迎进店选购，每一辆都是精挑细选，辆辆精品；诚信经营，闭眼选购，做您身边最专业的汽车顾问，欢迎随时咨询；"
}

/**
 * Only changes the counter; no cars are fetched here.
 */
private fun reloadCars(state: ShareShopMutiState) {
    state.carsReloadKey += 1
}

internal suspend fun reload(shop: Shop?, state: ShareShopMutiState, language: String, controller: ShareShopMutiController) {
    // A passed shop wins; otherwise any failure from the service leaves currentShop null, and
    // getStoreId then falls back to the service's store id.
    state.currentShop = shop ?: try {
        getShopService().getCurrentShop()
    } catch (error: Throwable) {
        null
    }
    val storeId = getStoreId(state, shop)
    // A new positive store id resets the list, filter, fuzzy index, title (for 0 cars) and
    // introduce, then bumps the reload key; a non-positive id never triggers the reset.
    if (storeId > 0L && state.lastShopId != storeId) {
        state.lastShopId = storeId
        state.carList = emptyList()
        state.carsParams = ShopCarQueryParams()
        state.fuzzyIndex = 0
        state.shopTitle = defaultShopTitle(language, state, 0)
        initIntroduce(state)
        reloadCars(state)
        state.initialized = true
        cacheState(controller, state)
        return
    }
    // For the same store, restored values are kept and only empty ones are filled.
    if (state.shopTitle.isEmpty()) {
        state.shopTitle = defaultShopTitle(language, state, state.carList.size)
    }
    if (state.introduce.isEmpty()) {
        initIntroduce(state)
    }
    state.initialized = true
    cacheState(controller, state)
}

private fun updateCars(state: ShareShopMutiState, language: String, controller: ShareShopMutiController, list: List<ShopCar>) {
    // Must be checked before the list is replaced, since the exact match uses the old count: a
    // title made for 0 cars is recognised, then rebuilt for, say, 4.
    val shouldKeepDefaultTitle = isDefaultShopTitle(state, state.shopTitle)
    state.carList = list
    if (shouldKeepDefaultTitle) {
        state.shopTitle = defaultShopTitle(language, state, list.size)
    }
    cacheState(controller, state)
}

/**
 * Mode 0 applies title1 and mode 1 applies title2; any other mode fetches but changes nothing, and
 * a blank title changes nothing either.
 */
internal suspend fun setIntroduce(state: ShareShopMutiState, shop: Shop?, language: String, controller: ShareShopMutiController, mode: Int) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Returns before showing the loading dialog, so nothing needs hiding.
    if (userId <= 0L || storeId <= 0L) return
    Uni.showLoading("请稍候...")
    try {
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "stores/get/customIntroduce",
                mapOf("userId" to userId, "storeId" to storeId)
            )
        }
        // A non-200 code or missing data leaves the state unchanged and shows no message.
        if (response.responseCode() == 200 && response["data"] != null) {
            val data = response["data"].toCustomIntroduceData()
            // Picking the custom title that is already shown switches back to the generated one.
            when (mode) {
                0 -> if (data.title1.isNotBlank()) {
                    // Toggle example: if title1 is shown, picking mode 0 restores the generated
                    // title; picking it again shows title1.
                    state.shopTitle = if (state.shopTitle == data.title1) defaultShopTitle(language, state, state.carList.size) else data.title1
                }
                1 -> if (data.title2.isNotBlank()) {
                    state.shopTitle = if (state.shopTitle == data.title2) defaultShopTitle(language, state, state.carList.size) else data.title2
                }
            }
            cacheState(controller, state)
        }
    } catch (error: Exception) {
        // Only Exceptions are caught here; the finally block hides the loading dialog in every
        // case, including when an exception is not caught.
        logger.error("[ShareShopMuti] setIntroduce failed", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

// Reports a user share to the server; failures are ignored.
internal suspend fun reportUserShare() {
    val userId = runtimeUserId()
    // Nothing is sent without a positive user id.
    if (userId <= 0L) return

    // runCatching also discards the response, so the caller cannot tell whether the report
    // succeeded.
    runCatching {
        withContext(Dispatchers.IO) {
            val http = getHttpManager()
            val params = mapOf(
                "userId" to userId,
                "type" to 0L,
            )
            http.post<Map<String, Any?>>(
                "other/user/share",
                params,
            )
        }
    }
}

// Sets the shop score for the current user and store; failures are ignored.
internal suspend fun setShopScore(state: ShareShopMutiState, shop: Shop) {
    val userId = runtimeUserId()
    // The store id comes from getStoreId, so the state's currentShop is preferred over the shop
    // argument.
    val shopId = getStoreId(state, shop)
    if (userId <= 0L || shopId <= 0L) return

    runCatching {
        withContext(Dispatchers.IO) {
            val http = getHttpManager()
            val params = mapOf(
                "userId" to userId,
                "storeId" to shopId,
                "type" to 1L,
            )
            http.post<Map<String, Any?>>(
                "stores/setShopScore",
                params,
            )
        }
    }
}
